package diplomat.common.exceptions;

public class CertificateOperationException extends diplomat.common.ServerException {
}
