// Stand-in for the platform's kd.bos.entity.format.FormatTypes: the kinds of format.
package kd.bos.entity.format;

public enum FormatTypes {
    Number
}
