// Stand-in for the host platform's DecimalProp: a decimal field.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
}
