/*
 * Contract for an object that carries an untyped map of extras, which can be read or written whole
 * or one string key at a time.
 */
package app.bundle;

import java.util.Map;

public interface ExtraCarrier {
    public void setExtras(Map extras);

    public Object getExtra(String extraKey);

    public void putExtra(String extraKey, Object extraValue);

    public Map getExtras();
}
