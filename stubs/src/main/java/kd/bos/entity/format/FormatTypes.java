// Stand-in for the host platform's FormatTypes: the kinds of user display formats.
package kd.bos.entity.format;

public enum FormatTypes {
    Time
}
