/*
 * Thread named "SysApp worker" that runs the given SysApp's run method.
 */
package danger.system;

class SysAppThread extends Thread {
    public void run() { 
        mSysApp.run();
    }

    SysAppThread(SysApp sa) {
        super("SysApp worker");
        mSysApp = sa;
    }

    SysApp mSysApp;
}
