// Stand-in for the host platform's TimeProp: a time-of-day field.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
}
