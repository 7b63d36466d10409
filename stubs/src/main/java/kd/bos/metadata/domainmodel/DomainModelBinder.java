// Stand-in for the host platform's DomainModelBinder: the binding a DcJsonSerializer writes metadata objects with.
package kd.bos.metadata.domainmodel;

public class DomainModelBinder {
    public DomainModelBinder(DomainModelType type) {
    }

    public void setWriteInheritFlag(boolean writeInheritFlag) {
    }
}
