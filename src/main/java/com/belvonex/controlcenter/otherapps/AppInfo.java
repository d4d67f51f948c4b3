package com.belvonex.controlcenter.otherapps;

/**
 * One entry of the shortcut app list: a launchable app, or a section header (INCLUDE/EXCLUDE).
 * Stored as JSON by AppPrefs; two entries are equal when they name the same package.
 */
public class AppInfo {
    private String name;
    private String packageName;
    private boolean selected;
    private boolean header;
    private boolean firstHeader;

    public AppInfo(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    public boolean isFirstHeader() {
        return firstHeader;
    }

    public void setFirstHeader(boolean firstHeader) {
        this.firstHeader = firstHeader;
    }

    /**
     * Only the package name counts; name, selection and header flags are ignored. So an entry is
     * found in a list whatever its selected state, and two entries with a null package name are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppInfo)) return false;
        String other = ((AppInfo) o).packageName;
        return packageName == null ? other == null : packageName.equals(other);
    }

    /**
     * Agrees with equals, so entries work as HashMap and HashSet keys.
     */
    @Override
    public int hashCode() {
        return packageName == null ? 0 : packageName.hashCode();
    }
}
