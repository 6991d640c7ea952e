/*
 * Callback contract by which an in-call control reports whether the user accepted.
 */
package be.mt.corelib.view.incallaction;

public interface IncallAction {

    interface Listener {

        /**
         * Receives true for accept and false for any other action.
         */
        void onAction(boolean accepted);

    }

    void setIncallActionListener(Listener listener);


}
