// Stand-in for the host platform's Log: writes info, warnings and errors to stderr ("{}" takes the next argument).
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void warn(String msg) {
        write("WARN", msg);
    }

    public void error(String msg) {
        write("ERROR", msg);
    }

    public void error(String msg, Throwable t) {
        write("ERROR", msg);
        t.printStackTrace();
    }

    private void write(String level, String msg, Object... args) {
        StringBuilder text = new StringBuilder(String.valueOf(msg));
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (at < 0) {
                break;
            }
            text.replace(at, at + 2, String.valueOf(arg));
        }
        System.err.println("[" + level + "] " + name + " - " + text);
    }
}
