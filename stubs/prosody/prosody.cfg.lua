-- A stand-in for the app's XMPP server ("keyhole"): Debian's prosody 0.12 serving messaging.example
-- on 127.0.0.1:443, STARTTLS required, SASL PLAIN over TLS (Smack 4.0). prosody.sh copies this file
-- into its run folder and replaces RUN with that folder's path, STUBS with this folder's.
pidfile = "RUN/prosody.pid"
data_path = "RUN/data"
certificates = "RUN"
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 443 }
s2s_ports = { }
c2s_require_encryption = true
authentication = "internal_plain"
allow_registration = false
log = { info = "RUN/prosody.log"; error = "RUN/prosody.err" }
plugin_paths = { "STUBS" }
modules_enabled = { "system_sender"; "roster"; "saslauth"; "tls"; "disco"; "ping"; "posix" }
daemonize = true
VirtualHost "messaging.example"
  ssl = { certificate = "RUN/cert.pem"; key = "RUN/key.pem" }
