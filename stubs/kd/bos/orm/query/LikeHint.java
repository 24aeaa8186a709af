// Stand-in for the platform's kd.bos.orm.query.LikeHint: where a like value may match.
package kd.bos.orm.query;

public enum LikeHint {
    CONTAINS, STARTS_WITH, ENDS_WITH;

    String wrap(String value) {
        switch (this) {
            case STARTS_WITH: return value + "%";
            case ENDS_WITH: return "%" + value;
            default: return "%" + value + "%";
        }
    }
}
