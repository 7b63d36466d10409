// Stand-in for the host platform's BooleanProp: a check box field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
}
