/*
 * Inherits all behaviour from MainActivityLauncher and adds nothing of its own.
 */
package be.mt.fourtalk.activity;

import be.mt.corelib.activity.MainActivityLauncher;

public class MainActivity extends MainActivityLauncher {

}
