// Stand-in for the host platform's HyperLinkClickListener: hears hyperlink clicks in a grid.
package kd.bos.form.control.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
