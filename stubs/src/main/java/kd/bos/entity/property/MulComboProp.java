// Stand-in for the host platform's MulComboProp: a multi-select drop-down field (",a,b," text).
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
