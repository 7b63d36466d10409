// Stand-in for the host platform's DomainModelBinder: the binding a DcJsonSerializer writes metadata objects with.
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    private final DomainModelType type;
    private boolean writeInheritFlag;

    public DomainModelBinder(DomainModelType type) {
        this.type = type;
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
        this.writeInheritFlag = writeInheritFlag;
    }
}
