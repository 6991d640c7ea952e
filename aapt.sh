#!/bin/bash
# Unpacks the Android libraries' AARs (classes into target/classes, res into target/aar-res) and
# compiles src/main/res with them into target/resources.ap_ and R.java for every package.
set -e
cd "$(dirname "$0")"
t=target; mkdir -p $t/classes $t/aar-res $t/generated-sources/r
res=(); pkgs=be.mt.cherry
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$t/aar-res/$name
  rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && jar xf "../../../$aar")
  [ -f "$dir/classes.jar" ] && (cd $t/classes && jar xf "../../$dir/classes.jar")
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res"); pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  fi
done
rm -rf $t/classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$pkgs"
# be/mt/fourtalk/Manifest.java is part of the sources: build that copy only
rm -f $t/generated-sources/r/be/mt/fourtalk/Manifest.java
