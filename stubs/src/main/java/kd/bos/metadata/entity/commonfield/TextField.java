// Stand-in for the host platform's designer TextField.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field {
}
