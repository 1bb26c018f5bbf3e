/*
 * Builds the dashboard's widgets and adds them to a RelativeLayout at absolute margins. Each
 * widget is a plain View or TextView whose colours, font and border come from static settings in
 * AppSettings. Layout constants are written for a 1920x1080 design space and converted with the
 * scale helpers, which read static screen sizes from MainActivity, so those sizes must be set
 * before any widget is built. The tag string picks the styling branch and is also set on the
 * created view so the widget can be found later. Every add method casts the passed view to
 * RelativeLayout, so callers must pass one.
 */
package com.elvotec.assettocorsa;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WidgetFactory {
	
	/**
	 * Converts an x distance from the 1920-wide design space to dash pixels; with dashWidth 1280,
	 * 30 becomes (1280/1920)*30 = 20. The int cast truncates, so small values can drop to 0 on
	 * narrow dashes.
	 */
	public static int scaleWidth(double width)
	{
		return (int) (((double) MainActivity.dashWidth / 1920) * width);
	}
	
	/**
	 * Same conversion against the 1080-high design space; with dashHeight 720, 54 becomes 36.
	 */
	public static int scaleHeight(double height)
	{
		return (int) (((double) MainActivity.dashHeight / 1080) * height);
	}
	
	/**
	 * Scales against the screen's long side instead of the dash area, for widgets sized to the
	 * whole screen.
	 */
	public static int scaleWidthAlt(double width)
	{
		return (int) (((double) MainActivity.screenLongSide / 1920) * width);
	}
	
	/**
	 * Short-side counterpart, used only by the intro labels' padding here; with a short side of
	 * 540, 10 becomes 5.
	 */
	public static int scaleHeightAlt(double height)
	{
		return (int) (((double) MainActivity.screenShortSide / 1080) * height);
	}

	
	/**
	 * Adds a rounded, bordered rectangle whose stroke and fill depend on the tag. Size and
	 * position are used as given, so callers must pass values that are already scaled.
	 */
	public static void addPanel(View viewWindow, Context context, int width, int height, int left, int top, String tag) {		
		GradientDrawable border = new GradientDrawable();
		
		if(tag.equals("RpmMeterBackground") || tag.equals("MainBackground"))
		{
			// backgrounds get no border
		}
		else if((tag.equals("LapProgress") || tag.equals("LapProgressIndicator")) && (AppSettings.displayColour == AppSettings.backgroundColour || (AppSettings.hideBorders && AppSettings.panelColour != AppSettings.backgroundColour)))
		{	
			// When the display colour matches the background, or borders are hidden while panel
			// and background differ, the lap-progress stroke is drawn in the panel colour instead
			// of the display colour.
			border.setStroke(scaleWidth(3), AppSettings.panelColour);
			border.setCornerRadius(scaleWidth(5));
		}
		else if(tag.equals("TempWrapper") || tag.equals("MeterWrapper"))
		{	
			// Wrapper borders fall back to the panel colour whenever the display colour would not
			// stand out or borders are hidden.
			if(AppSettings.displayColour == AppSettings.backgroundColour || AppSettings.hideBorders)
			{
				border.setStroke(scaleWidth(3), AppSettings.panelColour);
				border.setCornerRadius(scaleWidth(5));
			}
			else
			{
				border.setStroke(scaleWidth(3), AppSettings.displayColour);
				border.setCornerRadius(scaleWidth(5));
			}
		}
		else
		{
			// Every other non-background tag gets a 3-unit stroke in the display colour with
			// 5-unit rounded corners.
			border.setStroke(scaleWidth(3), AppSettings.displayColour);
			border.setCornerRadius(scaleWidth(5));
		}
			
		// The three indicator tags are filled with the display colour; every other panel takes the
		// panel colour.
		if(tag.equals("LapProgressIndicator") || tag.equals("FuelMeterIndicator") || tag.equals("KersMeterIndicator"))
		{
			border.setColor(AppSettings.displayColour);
		}
		else if(tag.equals("RpmMeterBackground"))
		{
			border.setColor(AppSettings.blackColour);
		}
		else if(tag.equals("MainBackground"))
		{
			border.setColor(AppSettings.backgroundColour);
		}
		else
		{
			border.setColor(AppSettings.panelColour);
		}
		
		RelativeLayout root = (RelativeLayout)viewWindow;
		

		View backgroundView =  new View(context);
		backgroundView.setTag(tag);
		backgroundView.setBackgroundDrawable(border);			

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = left;	
		params.topMargin = top;

		if(tag.equals("MainBackground"))
		{
			backgroundView.setTag("MainBackground");
		}

		// RelativeLayout draws later children over earlier ones, so the order of add calls sets
		// the stacking.
		root.addView(backgroundView, params);
		
	}

	/**
	 * Adds a centred label in Roboto Bold on a black background, in the label colour.
	 */
	public static void addLabel(View viewWindow, Context context, String text, int width, int height, int left, int top, String tag, int fontSize) {		
		RelativeLayout root = (RelativeLayout)viewWindow;
		
		// The font is loaded from assets on every call; createFromAsset throws if the file is
		// absent.
		Typeface roboto = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
		
		TextView textView =  new TextView(context);
		textView.setTypeface(roboto);
		// Dropping the font padding lets the text centre within the exact height given.
		textView.setIncludeFontPadding(false);
		// Pixel units mean fontSize is used raw, with no user font scaling, so the caller must
		// pre-scale it.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
		textView.setGravity(Gravity.CENTER);
		
		textView.setText(text);
		textView.setTag(tag);
		textView.setTextColor(AppSettings.labelColour); 				

		// layout parameters
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = left;	
		params.topMargin = top;
		
		GradientDrawable gDrawable = new GradientDrawable();
		gDrawable.setColor(AppSettings.blackColour);
		textView.setBackgroundDrawable(gDrawable);
		
		root.addView(textView, params);
	}
	/**
	 * Adds a dim-coloured rounded rectangle; unlike the other corner radii here,
	 * AppSettings.cornerRadius is applied without scaling.
	 */
	public static void addBackground(View viewWindow, Context context, int width, int height, int left, int top, String customTag) {
		RelativeLayout root = (RelativeLayout)viewWindow;
		
		GradientDrawable gDrawable = new GradientDrawable();
		gDrawable.setColor(AppSettings.dimColour); 
		gDrawable.setCornerRadius(AppSettings.cornerRadius);
		
		View bgView =  new View(context);
		bgView.setTag(customTag);
		bgView.setBackgroundDrawable(gDrawable);
		

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = left;	
		params.topMargin = top;
		
		root.addView(bgView, params);
		
	}	
	


	/**
	 * Builds a gauge in up to three layers: an optional bordered panel, the value text, then an
	 * optional unit caption at the panel top. The tag drives every position, padding, size and
	 * font choice.
	 */
	public static void addGauge(View viewWindow, Context context, String type, String unit, int width, int height, int left, int top, String tag, int fontSize) {
		RelativeLayout root = (RelativeLayout)viewWindow;
		
		// Tags in this list get no panel of their own and draw only text; any other tag, such as
		// Speed or lap times, gets a panel first.
		if(!tag.equals("Fuel") && !tag.equals("WaterTemp") && !tag.equals("OilTemp") && !tag.equals("OilPressure") && 
				!tag.equals("FuelLaps") && !tag.equals("FuelLastLap") && !tag.equals("BestLap") && !tag.equals("LastLapDelta") && !tag.equals("CurrentLapDelta")
				&& !tag.equals("Rpm")  && !tag.equals("Drs") && !tag.equals("Kers") && !tag.equals("Intro") && !tag.equals("IntroRed") && !tag.equals("IntroButton"))
		{
			GradientDrawable border = new GradientDrawable();
			
			// The stroke uses the display colour only when it contrasts with the background and
			// borders are shown; otherwise it matches the fill.
			if(AppSettings.displayColour != AppSettings.backgroundColour && !AppSettings.hideBorders)
			{
				border.setStroke(scaleWidth(3), AppSettings.displayColour);
			}
			else
			{
				border.setStroke(scaleWidth(3), AppSettings.panelColour);
			}
			
			border.setColor(AppSettings.panelColour);
			border.setCornerRadius(scaleWidth(6));

			View panelView =  new View(context);

			panelView.setBackgroundDrawable(border);
			
			// Gear panels carry their own tag, separate from the text view, which keeps Gear or
			// SimpleGear; other panels stay untagged.
			if(tag.equals("Gear") || tag.equals("SimpleGear"))
			{
				panelView.setTag("GearMain");
			}

			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(width, height);
			params2.leftMargin = left;	
			params2.topMargin = top;
			
			root.addView(panelView, params2);
		}
		
		//NUMBERS
		
		int dynamicTop;
		// By default the text starts 28 units below the panel top, leaving room for the unit
		// caption. With a 1920 dash width and top 100, the default is 128, Speed and Gear get 106,
		// lap tags 112, and Rpm or the intro tags 100. The vertical offsets scale by width.
		int topVar = top + scaleWidth(28); // extra space
		
		if(tag.equals("Speed") || tag.equals("Gear"))
		{
			dynamicTop = topVar - scaleWidth(22); // shift speed/gear up a little
		}
		else if(tag.equals("SimpleSpeed") || tag.equals("SimpleGear"))
		{
			dynamicTop = top;
		}
		else if(tag.equals("BestLap") || tag.equals("LastLapDelta") || tag.equals("CurrentLapDelta"))
		{
			dynamicTop = topVar - scaleWidth(16); // shift laps up a bit extra
		}
		else if(tag.equals("Rpm") || tag.equals("Drs") || tag.equals("Kers") || tag.equals("Intro") || tag.equals("IntroRed") || tag.equals("IntroButton"))
		{
			dynamicTop = topVar - scaleWidth(28); // no extra space for these
		}
		else
		{
			dynamicTop = topVar;
		}
		
		TextView textView =  new TextView(context);
		// If displayFont is not 0, 1 or 2, the typeface stays null and size and padding stay
		// unchanged, unless an override below sets them.
		Typeface typeface = null;
		
		int paddingLeft = 0;
		int paddingTop = 0;
		int paddingRight = 0;
		
		int dynamicSize = fontSize;
		
		// Each font branch sets per-tag padding and a size multiplier; negative top padding pulls
		// text upward inside its view. For example, fontSize 100 for Rpm gives 115 px with top
		// padding -scaleHeight(10).
		if(AppSettings.displayFont == 0)
		{
			typeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
			
			if(tag.equals("Speed") || tag.equals("Gear"))
			{
				paddingTop = 0 - scaleHeight(30); // move speed/gear up into the meter
				
				// The int cast truncates; 100 * 1.05 gives 105.
				dynamicSize = (int)((fontSize) * 1.05);	
			}
			else if(tag.equals("Rpm"))
			{
				paddingTop = 0 - scaleHeight(10); // move rpm up
				dynamicSize = (int)((fontSize) * 1.15);		
			}
			else if(tag.equals("BestLap") || tag.equals("LastLapDelta") || tag.equals("CurrentLapDelta"))
			{
				paddingTop = scaleHeight(54);
				paddingLeft = scaleWidth(10);
				dynamicSize = (int)((fontSize) * 1.15);
			}
			else if(tag.equals("CurrentLapTime") || tag.equals("LastLapTime") || tag.equals("BestLapTime"))
			{
				paddingTop = scaleHeight(20);
				paddingRight = scaleWidth(20);
				dynamicSize = (int)((fontSize) * 1.15);	
			}
			else if(tag.equals("SimpleGear"))
			{
				paddingTop = 0 - scaleHeight(170); 
				
				dynamicSize = fontSize;
			
			}
			else if(tag.equals("SimpleSpeed"))
			{
				paddingTop = 0 - scaleHeight(20);
			}
			else
			{		
				paddingTop = scaleHeight(20);
				dynamicSize = (int)((fontSize) * 1.15);			
			}
			
		}
		else if(AppSettings.displayFont == 1)
		{
			// The seven-segment style font needs larger multipliers, up to 1.4, for most tags.
			typeface = Typeface.createFromAsset(context.getAssets(), "Digital-7Mono3.ttf");
		
			if(tag.equals("Speed") || tag.equals("Gear"))
			{
				paddingTop = 0 - scaleHeight(20); // move speed/gear up a little
				
				dynamicSize = (int)((fontSize) * 1.3);
			}
			else if(tag.equals("Rpm"))
			{
				paddingTop = 0 - scaleHeight(15); // move rpm up a little
				dynamicSize = (int)((fontSize) * 1.4);			
			}
			else if(tag.equals("BestLap") || tag.equals("LastLapDelta") || tag.equals("CurrentLapDelta"))
			{
				paddingTop = scaleHeight(58);
				paddingLeft = scaleWidth(10);
				dynamicSize = (int)((fontSize) * 1.4);
			}
			else if(tag.equals("CurrentLapTime") || tag.equals("LastLapTime") || tag.equals("BestLapTime"))
			{
				paddingTop = scaleHeight(20);
				paddingRight = scaleWidth(20);
				dynamicSize = (int)((fontSize) * 1.4);	
			}
			else if(tag.equals("SimpleGear"))
			{
				paddingTop = 0 - scaleHeight(25); 
				
				dynamicSize = (int)((fontSize) * 1.2);
			
			}
			else if(tag.equals("SimpleSpeed"))
			{
				dynamicSize = (int)((fontSize) * 1.2);
			}
			else
			{		
				paddingTop = scaleHeight(20);
				dynamicSize = (int)((fontSize) * 1.4);			
			}
			
		}
		else if(AppSettings.displayFont == 2)
		{	
			// This font mostly shifts text right with left padding and keeps or shrinks the size.
			typeface = Typeface.createFromAsset(context.getAssets(), "LEDBoard-7-2.ttf");
			
			if(tag.equals("Speed") || tag.equals("Gear"))
			{
				paddingLeft = scaleWidth(45);
				dynamicSize = (int)((fontSize) * 0.8);
			}
			else if(tag.equals("Rpm"))
			{
				paddingLeft = scaleWidth(7); // move rpm up a little
				paddingTop = 0 - scaleHeight(5);
			}
			else if(tag.equals("BestLap") || tag.equals("LastLapDelta") || tag.equals("CurrentLapDelta"))
			{
				paddingTop = scaleHeight(58);
				paddingLeft = scaleWidth(12);
			}
			else if(tag.equals("CurrentLapTime") || tag.equals("LastLapTime") || tag.equals("BestLapTime"))
			{
				paddingTop = scaleHeight(20);
				paddingRight = scaleWidth(20);
			}
			else if(tag.equals("SimpleGear"))
			{
				paddingLeft = scaleWidth(110);
				paddingTop = 0 - scaleHeight(50); 
				
				dynamicSize = (int)((fontSize) * 0.85);	
			}
			else if(tag.equals("SimpleSpeed"))
			{
				paddingLeft = scaleWidth(40);
				paddingTop = scaleHeight(10); 
				
				dynamicSize = (int)((fontSize) * 0.85);	
			}
			else
			{
				paddingLeft = scaleWidth(7);
				paddingTop = scaleHeight(25);
			}
		}
		
		textView.setTextColor(AppSettings.displayColour);
		
		if(tag.equals("BestLap") || tag.equals("LastLapDelta") || tag.equals("CurrentLapDelta"))
		{
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}
		else if(tag.equals("CurrentLapTime") || tag.equals("LastLapTime") || tag.equals("BestLapTime"))
		{
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		}
		else if(tag.equals("Drs"))
		{
			textView.setGravity(Gravity.LEFT | Gravity.TOP);
		}
		else if(tag.equals("Kers"))
		{
			textView.setGravity(Gravity.RIGHT | Gravity.TOP);
		}
		else
		{
			textView.setGravity(Gravity.CENTER);
		}
		
		// These overrides run after the font branch, so intro and Drs/Kers tags always use Roboto
		// Bold with their own padding, whatever the display font. Intro padding scales against the
		// full screen's short side.
		if(tag.equals("Intro"))
		{
			textView.setTextColor(Color.parseColor("#0000FF")); 
			textView.setBackgroundColor(Color.parseColor("#FFFFFF")); 
			typeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");		
			paddingTop = 0 - scaleHeightAlt(10); // move intro text up a little
			dynamicSize = fontSize;	
		}
		else if(tag.equals("IntroRed"))
		{
			textView.setTextColor(Color.parseColor("#FF0000")); 
			textView.setBackgroundColor(Color.parseColor("#FFFFFF")); 
			typeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
			paddingTop = 0 - scaleHeightAlt(20); // move intro text up a little
		}
		else if(tag.equals("IntroButton"))
		{
			textView.setTextColor(Color.parseColor("#FFFFFF")); 
			textView.setBackgroundColor(Color.parseColor("#0000FF")); 
			typeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
			paddingTop = 0 - scaleHeightAlt(6); // move button text up a little
		}
		else if(tag.equals("Drs") || tag.equals("Kers"))
		{
			typeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");		
			// Zero padding lets Drs and Kers sit flush in the top corners set by their gravity;
			// the check below then skips setPadding.
			paddingTop = 0;
			paddingLeft = 0;
			paddingRight = 0; 
			dynamicSize = fontSize;
		}
		
		// Padding is applied only when some value is non-zero; otherwise the TextView keeps its
		// default padding. Bottom padding is always 0.
		if(paddingTop != 0 || paddingLeft != 0 || paddingRight != 0)
		{		
			textView.setPadding(paddingLeft, paddingTop, paddingRight, 0);
		}

		textView.setTypeface(typeface);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dynamicSize);	
		textView.setTag(tag);
		textView.setText(type);			

		// The text height shrinks by 24 units so shifted text stays inside the panel. Tags whose
		// top is not shifted down keep the full height.
		int dynamicHeight = height - scaleWidth(24);
		
		if(tag.equals("Rpm") || tag.equals("Drs") || tag.equals("Kers") || tag.equals("Intro") || tag.equals("IntroRed") || tag.equals("IntroButton") || tag.equals("SimpleSpeed") || tag.equals("SimpleGear"))
		{
			dynamicHeight = height;
		}
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, dynamicHeight);
		params.leftMargin = left;	
		params.topMargin = dynamicTop;

		root.addView(textView, params);	
		
		// UNITS
			
		if(!unit.equals(""))
		{
			Typeface robotoStandard = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
			
			TextView unitView =  new TextView(context);

			unitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleWidth(44));
			unitView.setGravity(Gravity.CENTER);
			
			unitView.setText(unit);
			unitView.setTypeface(robotoStandard);
			unitView.setTextColor(AppSettings.displayColour); 
			
			RelativeLayout.LayoutParams unitParams = new RelativeLayout.LayoutParams(width, scaleWidth(54));
			unitParams.leftMargin = left;	
			unitParams.topMargin = top;
			
			root.addView(unitView, unitParams);
		}
			
	}

}
