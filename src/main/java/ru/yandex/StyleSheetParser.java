/*
 * Builds, from XmlHandler's element and text callbacks, a table of LineStyle arrays indexed by
 * style id and then by zoom level. A "style" element sets the id and speed range. Each nested
 * "zoom" element resets some defaults and opens a section whose child elements' text sets the
 * color, width and arrow values. The end of a "zoom" element copies the current values into every
 * zoom slot of its range. Ids below 20 go to zoomStyles and larger ids to extendedStyles;
 * getStyles then picks an array by speed or by id.
 */
package ru.yandex;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import ru.yandex.yandexmapkit.utils.Utils;

/** Parses line style sheets into per-zoom {@link LineStyle} arrays. */
public final class StyleSheetParser extends XmlHandler
{
    public StyleSheetParser()
    {
    }

//-------------------- Parsing section --------------------------------------------------------------

    private static final int ROUTE = 1,
                      ZOOM = 2,
                      COLOR  = 3,
                      WIDTH  = 4,
                      ARROWS = 5,
                      ARROWS_COLOR = 6,
                      DASH   = 7,
                      SPACE  = 8,
                      THICKNESS = 9,
                      ARROW_HEIGHT = 10,
                      ARROW_LENGTH = 11,
                      STREET_KOEF = 12,
                      NONE   = 0;

    private int section;
    private int parseState;
    private int styleId;
    private int zoomFrom;
    private int zoomTo;
    /**
     * Set per style and -2.0 when the attribute is absent, empty or unparsable; with speedTo at
     * -2, every positive speed fails the speed test in getStyles, so such a style is reached only
     * by its id.
     */
    private float speedFrom;
    private float speedTo;
    /**
     * lineColor, lineWidth and the arrow fields below are never reset when a zoom starts, so a
     * zoom that omits, for example, line_color reuses the previous zoom's value, even one from
     * another style.
     */
    private int lineColor;
    private float lineWidth;
    private float streetWidthModifier;

    private boolean arrows;
    private int color;
    private float dash;
    private float space;
    private float thickness;
    private float arrowHeight;
    private float arrowLength;

    /**
     * Indexed by style id 0 to 19; each non-null entry has 24 slots, one per zoom from 0 to 23,
     * and slots outside every declared zoom range stay null.
     */
    public final LineStyle[][] zoomStyles = new LineStyle[20][];
    // styles whose ids do not fit into zoomStyles
    public final TreeMap extendedStyles = new TreeMap();

    @Override
    public void onStartElement(String name, KeyValueList attributes)
    {
        // Each start tag clears parseState first, so the text of any element not listed below is
        // ignored, even inside a zoom or arrows section.
        parseState = NONE;
        if      (name.equals("style"))
        {
            parseState = ROUTE;
            try {
                // A missing or non-numeric id leaves styleId at the previous style's value, so
                // this style's zooms are stored under that id.
                this.styleId = Integer.parseInt(attributes.get("id"));
            } catch (Exception e) {
            }
            try {
                // Speed ranges
                String vbegin = attributes.get("speed_from");
                if (vbegin != null && !vbegin.equals("")) {
                    this.speedFrom = Float.parseFloat(vbegin);
                } else {
                    this.speedFrom = -2.0F;
                }
            } catch (NumberFormatException nfe) {
                this.speedFrom = -2.0F;
            }
            try {
                String vend = attributes.get("speed_to");
                if (vend != null && !vend.equals("")) {
                    this.speedTo = Float.parseFloat(vend);
                } else { 
                    this.speedTo = -2.0F;
                }
            } catch (NumberFormatException nfe) {
                this.speedTo = -2.0F;
            }
        }
        else if (name.equals("zoom"))
        {
            section = ZOOM;
            parseState = ZOOM;
            //default values
            zoomFrom = 0;
            zoomTo = 23;
            arrows = false;
            streetWidthModifier = 0.0F;

            try {
                // If "from" fails to parse, both bounds keep the defaults 0 and 23; if only "to"
                // fails, zoomTo stays 23. Clamping keeps the range inside the 24 slots, so from=-3
                // to=30 becomes 0..23.
                zoomFrom = Integer.parseInt(attributes.get("from"));
                zoomTo = Integer.parseInt(attributes.get("to"));

                if (zoomFrom < 0) zoomFrom = 0;
                if (zoomTo   > 23) zoomTo = 23;
            } catch (Exception e) {
            }
        }
        else if (section == ZOOM)
        {
            if      (name.equals("line_color"))
            {
                parseState = COLOR;
            }
            else if (name.equals("line_width"))
            {
                parseState = WIDTH;
            }
            else if (name.equals("line_width_street_modifier"))
            {
                parseState = STREET_KOEF;
            }
            else if (name.equals("arrows"))
            {
                section = ARROWS;
                parseState = ARROWS;
                // arrows is reset to false at each zoom start, so only zooms that have an arrows
                // child produce styles with arrows.
                arrows = true;
            }
        }
        else if (section == ARROWS)
        {
            if      (name.equals("color"))
            {
                parseState = ARROWS_COLOR;
            }
            else if (name.equals("dash"))
            {
                parseState = DASH;
            }
            else if (name.equals("space"))
            {
                parseState = SPACE;
            }
            else if (name.equals("thickness"))
            {
                parseState = THICKNESS;
            }
            else if (name.equals("arrow_height"))
            {
                parseState = ARROW_HEIGHT;
            }
            else if (name.equals("arrow_length"))
            {
                parseState = ARROW_LENGTH;
            }
        }
    }

    @Override
    public void onEndElement(String name)
    {
        if      (name.equals("arrows"))
        {
            // The section goes to NONE, not back to ZOOM, so line_color, line_width or
            // line_width_street_modifier placed after arrows inside the same zoom are not
            // recognised.
            section = NONE;
        }
        else if (name.equals("zoom"))
        {
            section = NONE;
            LineStyle styles[];
            // Ids of 20 and above are kept in the TreeMap under the boxed id. A later zoom for the
            // same id reuses the existing array, so ranges accumulate and overlapping slots are
            // overwritten.
            if (styleId>=zoomStyles.length) {
                // Checking if this id was initialized.
                styles=(LineStyle[]) extendedStyles.get(styleId);
                if (styles==null) {
                    styles = new LineStyle[24];
                    extendedStyles.put(styleId, styles);
                } 
            } else 
            {
                if (zoomStyles[styleId]==null) {
                    zoomStyles[styleId]=new LineStyle[24];
                } 
                styles=zoomStyles[styleId];
            }
            
            int from = zoomFrom,
                to   = zoomTo;

            // Each slot gets its own LineStyle built from the current field values, so from=10
            // to=12 fills slots 10, 11 and 12; if from is greater than to, nothing is stored.
            for (int i = from; i <= to; ++i)
            {
                styles[i] = new LineStyle(speedFrom, speedTo, lineColor, lineWidth, streetWidthModifier,
                                           arrows, color, dash, space, thickness, arrowHeight, arrowLength);
            }
        }
    }
    
    @Override
    public void onCharacters(char[] chars, int length)
    {
        switch (parseState)
        {
            // The text is read as hex into a long and narrowed to int, so eight hex digits such as
            // FF00FF00 give the ARGB int 0xFF00FF00, which is negative as an int.
            case COLOR  : lineColor = (int)Long.parseLong(new String(chars, 0, length), 16);    break;
            case ARROWS_COLOR  : color = (int)Long.parseLong(new String(chars, 0, length), 16); break;
            case WIDTH  : lineWidth = Utils.parseFloat(chars, 0, length);  						break;
            case DASH   : dash      = Utils.parseFloat(chars, 0, length);    						break;  
            case SPACE  : space     = Utils.parseFloat(chars, 0, length);							break;  
            case THICKNESS  : thickness     = Utils.parseFloat(chars, 0, length);					       break;          
            case ARROW_HEIGHT   :   arrowHeight     = Utils.parseFloat(chars, 0, length);             break;  
            case ARROW_LENGTH   : arrowLength = Utils.parseFloat(chars, 0, length); 				   break;
            case STREET_KOEF   : streetWidthModifier = Utils.parseFloat(chars, 0, length); 		   break; 
        }
        // Cleared after the first chunk, so if an element's text arrives in several onCharacters
        // calls, only the first chunk is parsed.
        parseState = NONE;
    }

    /**
     * For speed > 0 the first style, in id order, whose entry at this zoom has speedFrom <= speed
     * < speedTo wins; a day id (one of zoomStyles) searches from the day styles, any other id only
     * the extended styles. With speedTo 40, a speed of 40 does not match. Otherwise this falls
     * back to styleId and may return null.
     */
    LineStyle[] getStyles(int styleId, int zoom, float speed){
        // Trying to find appropriate general id:
        LineStyle [] result=null;
        if (speed>0){
            for (int i = 0; styleId < zoomStyles.length && i < zoomStyles.length; i++) {
                // zoom must lie in 0..23, the length of every stored array; only arrays that have
                // a style at this zoom take part in the speed test.
                if (zoomStyles[i] != null && zoomStyles[i][zoom] != null) {                    
                    if (!(speed < zoomStyles[i][zoom].speedFrom || speed >= zoomStyles[i][zoom].speedTo)) {
                        result = zoomStyles[i];
                        break;
                    }
                }
            }
            if (result !=null) return result;
        
            // The TreeMap iterates in ascending key order, which gives the id order of the
            // extended search.
            Iterator iterator = extendedStyles.entrySet().iterator();
            Map.Entry me;
            while (iterator.hasNext()) {
                me = (Map.Entry) iterator.next();
                if (me.getValue() != null) {
                    if (((LineStyle[])me.getValue())[zoom] != null) {
                        if (!(speed < ((LineStyle[])me.getValue())[zoom].speedFrom || speed >= ((LineStyle[])me.getValue())[zoom].speedTo)) {
                            result = (LineStyle[]) me.getValue();
                            break;
                        }
                    }
                }
            }            
            if (result!=null) return result;
        } 
         
        // Also reached when the speed is positive but no style matched it.
        if (styleId >= zoomStyles.length){
            return (LineStyle[])extendedStyles.get(styleId);
        } 
        return zoomStyles[styleId];
    }
}
