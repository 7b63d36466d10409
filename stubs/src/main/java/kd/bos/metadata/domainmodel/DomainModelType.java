// Stand-in for the host platform's DomainModelType: names the model kind a serializer binds to.
package kd.bos.metadata.domainmodel;

public class DomainModelType {
    public static DomainModelType getDomainModelType(String name, boolean inherit) {
        return new DomainModelType();
    }
}
