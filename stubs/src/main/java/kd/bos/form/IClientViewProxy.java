// Stand-in for the host platform's IClientViewProxy: actions a view sends to its client.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String name, Object args);
}
