// Stand-in for the platform's kd.bos.dataentity.exception.OrmException: an error of the ORM.
package kd.bos.dataentity.exception;

public class OrmException extends RuntimeException {

    public OrmException(String message) {
        super(message);
    }
}
