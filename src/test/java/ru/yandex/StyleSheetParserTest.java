/*
 * Parses a small style sheet before each test and checks the per-zoom LineStyle arrays getStyles
 * returns. One test reads the values stored at each zoom. The other checks which style is chosen
 * by speed range, by id, or not at all.
 */
package ru.yandex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StyleSheetParserTest {

    /**
     * Style 1 covers zooms 2..4 and 5 and speeds 0..20. Style 2 covers zoom 2 and speeds 20..50.
     * Style 101 has no speeds and a zoom range past both ends.
     */
    private static final String SHEET = "<sheet>"
            + "<style id='1' speed_from='0' speed_to='20'>"
            + "<zoom from='2' to='4'><line_color>FFE02020</line_color><line_width>5</line_width>"
            + "<line_width_street_modifier>0.5</line_width_street_modifier>"
            + "<arrows><color>80102030</color><dash>10</dash><space>20</space><thickness>2</thickness>"
            + "<arrow_height>3</arrow_height><arrow_length>7</arrow_length></arrows></zoom>"
            + "<zoom from='5' to='5'>\n  <line_color>\n FF00FF00 </line_color>\n</zoom></style>"
            + "<style id='2' speed_from='20' speed_to='50'><zoom from='2' to='2'>"
            + "<line_color>FFFFC000</line_color></zoom></style>"
            + "<style id='101'><zoom from='-3' to='30'><line_color>FF901818</line_color></zoom></style>"
            + "</sheet>";

    private StyleSheetParser parser;

    @Before
    public void parse() throws Exception {
        parser = new StyleSheetParser();
        parser.parse(new ByteArrayInputStream(SHEET.getBytes("UTF-8")));
    }

    @Test
    public void readsZoomRangesColoursWidthsAndArrows() {
        // The array is indexed by zoom: 1 lies below style 1's first range and 6 above its last,
        // so both slots stay null.
        LineStyle[] s = parser.getStyles(1, 3, 0);
        assertNull(s[1]);
        assertNull(s[6]);
        LineStyle z3 = s[3];
        assertEquals(0xFFE02020, z3.lineColor);
        assertEquals(5f, z3.lineWidth, 0f);
        assertEquals(3, z3.margin);
        assertEquals(0.5f, z3.streetWidthModifier, 0f);
        assertTrue(z3.hasArrows);
        assertEquals(0x80102030, z3.arrowColor);
        // The seven float fields are joined into one string so a single assertion covers them all,
        // including the style's speed bounds 0 and 20.
        assertEquals("10.0 20.0 2.0 3.0 7.0 0.0 20.0", z3.dash + " " + z3.space + " " + z3.thickness + " "
                + z3.arrowHeight + " " + z3.arrowLength + " " + z3.speedFrom + " " + z3.speedTo);
        // Whitespace around text is dropped; arrows and the modifier are reset per zoom, the width is kept.
        LineStyle z5 = s[5];
        assertEquals(0xFF00FF00, z5.lineColor);
        assertFalse(z5.hasArrows);
        assertEquals(0f, z5.streetWidthModifier, 0f);
        assertEquals(5f, z5.lineWidth, 0f);
    }

    @Test
    public void picksBySpeedRangeThenById() {
        LineStyle[] day1 = parser.getStyles(1, 2, 0);
        LineStyle[] day2 = parser.getStyles(2, 2, 0);
        // Speed 10 lies in style 1's 0..20 range, so style 1 wins over the requested id 2.
        assertSame(day1, parser.getStyles(2, 2, 10f));
        // speed_to is exclusive
        assertSame(day2, parser.getStyles(1, 2, 20f));
        // no speed range matches: the id decides
        assertSame(day2, parser.getStyles(2, 2, 99f));
        // ids from 20 on live in the extended map; zooms are clamped to 0..23
        LineStyle[] night = parser.getStyles(101, 0, 0);
        assertSame(night, parser.extendedStyles.get(101));
        // Slots 0 and 23 both hold the colour, so the out-of-range bounds -3 and 30 reached the
        // array's ends.
        assertEquals(0xFF901818, night[0].lineColor);
        assertEquals(0xFF901818, night[23].lineColor);
        // a style without speed attributes is never picked by speed
        assertNull(parser.getStyles(7, 0, 99f));
    }
}
