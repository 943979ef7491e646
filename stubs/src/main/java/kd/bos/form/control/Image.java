/* Stand-in for the host platform's Image control: setUrl prints "url <key>=<url>". */
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        send("url", getKey() + "=" + url);
    }
}
