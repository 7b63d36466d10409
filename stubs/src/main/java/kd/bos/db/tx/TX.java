// Stand-in for the host platform's TX: opens transactions on the stand-in's database.
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    /** A new transaction of its own (on its own connection), whatever encloses it. */
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
