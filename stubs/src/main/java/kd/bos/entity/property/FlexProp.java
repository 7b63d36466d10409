// Stand-in for the host platform's FlexProp: a flexible (multi-dimension) reference field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
