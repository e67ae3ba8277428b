/*
 * Holds display settings for one ad as a mutable bean. Every flag defaults to false and every text
 * field to empty, and the content type is fixed to "html" at construction. The setters return the
 * same instance so calls can be chained, for example new
 * AdOptions().setAutoPlay(true).setMuted(true). Each text setter stores a visibility flag together
 * with its text.
 */
package ad.banner;

public class AdOptions {
    /**
     * Shared default for title, footer and header, and the value isEmpty compares against.
     */
    private static final String EMPTY = "";

    /**
     * Final and assigned only in the constructor, so every instance reports "html".
     */
    private final String contentType;
    private boolean allowInline = false;
    private boolean autoPlay = false;
    private boolean muted = false;
    private boolean looping = false;
    private boolean controls = false;
    private boolean titleShown = false;
    private String title = EMPTY;
    private boolean footerShown = false;
    private String footer = EMPTY;
    private boolean headerShown = false;
    private String header = EMPTY;

    public AdOptions() {
        contentType = "html";
    }

    /**
     * Treats null and "" alike, so a text set to either counts as empty.
     */
    private boolean isEmpty(String value) {
        return value == null || value.equals(EMPTY);
    }

    public AdOptions setAutoPlay(boolean value) {
        this.autoPlay = value;
        return this;
    }

    /**
     * Flag and text are stored independently with no check, so setFooter(true, "") leaves
     * footerShown true with an empty footer, and a null value is kept as null.
     */
    public AdOptions setFooter(boolean shown, String value) {
        this.footerShown = shown;
        this.footer = value;
        return this;
    }


    public String getFooter() {
        return footer;
    }

    public AdOptions setAllowInline(boolean value) {
        this.allowInline = value;
        return this;
    }

    public AdOptions setHeader(boolean shown, String value) {
        this.headerShown = shown;
        this.header = value;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public AdOptions setMuted(boolean value) {
        this.muted = value;
        return this;
    }

    /**
     * Same pairing as the footer and header setters: the flag alone decides visibility, whatever
     * the text holds.
     */
    public AdOptions setTitle(boolean shown, String value) {
        this.titleShown = shown;
        this.title = value;
        return this;
    }

    public String getHeader() {
        return header;
    }

    public AdOptions setLooping(boolean value) {
        this.looping = value;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public AdOptions setControls(boolean value) {
        this.controls = value;
        return this;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isFooterShown() {
        return footerShown;
    }

    public boolean isAllowInline() {
        return allowInline;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isLooping() {
        return looping;
    }

    public boolean isControls() {
        return controls;
    }

    public boolean isHeaderShown() {
        return headerShown;
    }

    public boolean isTitleShown() {
        return titleShown;
    }
}
