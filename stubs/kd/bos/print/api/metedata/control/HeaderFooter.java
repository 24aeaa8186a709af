// Stand-in for the platform's kd.bos.print.api.metedata.control.HeaderFooter: a page header or footer band.
package kd.bos.print.api.metedata.control;

public class HeaderFooter extends BaseControl {
}
