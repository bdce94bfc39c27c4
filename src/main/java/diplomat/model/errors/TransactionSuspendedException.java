package diplomat.model.errors;

public class TransactionSuspendedException extends diplomat.common.ServerException {
}
