// Stand-in for the platform's kd.bos.print.api.metedata.control.QRCode: a QR code control.
package kd.bos.print.api.metedata.control;

public class QRCode extends BaseDsControl {
}
