// Stand-in for the host platform's BigIntProp: a long integer field.
package kd.bos.entity.property;

public class BigIntProp extends FieldProp {
}
