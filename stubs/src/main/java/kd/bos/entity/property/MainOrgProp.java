// Stand-in for the host platform's MainOrgProp: the main organisation reference of a bill.
package kd.bos.entity.property;

public class MainOrgProp extends BasedataProp {

    /** The organisation function the field is restricted to (metadata "orgFunc"). */
    public String getOrgFunc() {
        return getMeta().getString("orgFunc");
    }
}
