package digi.awt;

import java.awt.Image;

/**
 * Banner.
 * Holds the information for an ad banner.
 */

public
class Banner
{
    public String fileName;
    public String siteName;
    public String url;
    public Image image;
    /**
     * Plain holder with public fields; the constructor only stores its arguments.
     */
    public Banner(String f, String s, String u, Image i) {
	fileName=f; siteName=s; url=u; image=i;
    }
}
