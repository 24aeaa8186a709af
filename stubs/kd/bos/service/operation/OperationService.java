// Stand-in for the platform's kd.bos.service.operation.OperationService: the by-name service that runs operations
// (invokeOperation), reached through DispatchServiceHelper.
package kd.bos.service.operation;

public interface OperationService {
}
