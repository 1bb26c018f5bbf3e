// Stand-in for the ads SDK's AdSize, which no registry here serves: only the field MainActivity uses.
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize();

}
