/*
 * Builds the VML part that places one picture in a sheet's header or footer. Callers fill the four
 * fields through the setters, and commit, which POI runs when the package is saved, turns them
 * into one XML string and writes it to this part as UTF-8. The image dimension has to be set
 * before commit because it is read without a null check. The three strings may stay null and are
 * then written as empty attributes.
 */
package coldfusion.excel;

import java.awt.Dimension;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.opc.PackagePart;

/**
 * The VML drawing part of a sheet's header and footer picture. When the workbook is saved it
 * writes one picture shape, named by its header/footer position (such as "CH", the centred
 * header), sized by the image in points and pointing at the picture's relation id.
 */
public class VmlDrawing extends POIXMLDocumentPart {

    /**
     * Relation id of the picture part, written as o:relid so that the shape finds its image data.
     */
    private String rIdPic;
    private String pictureTitle;
    private Dimension imageDimension;
    private String headerPos;

    public VmlDrawing(PackagePart part) {
        super(part);
    }

    public void setRIdPic(String rIdPic) {
        this.rIdPic = rIdPic;
    }

    public void setPictureTitle(String pictureTitle) {
        this.pictureTitle = pictureTitle;
    }

    public void setImageDimension(Dimension imageDimension) {
        this.imageDimension = imageDimension;
    }

    public void setHeaderPos(String headerPos) {
        this.headerPos = headerPos;
    }

    /**
     * The ampersand is replaced first, so the entities added by the later replacements are not
     * escaped a second time. Null becomes an empty string, which is how unset fields end up as
     * empty attributes. Single quotes are left as they are, and every attribute written here is
     * double-quoted.
     */
    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    protected void commit() throws IOException {
        // Pixels at 96 dpi are three quarters of a point.
        double width = imageDimension.getWidth() * 0.75;
        // For example, a 200 by 100 pixel image gives 150.0pt by 75.0pt. The doubles are
        // concatenated as Java prints them, so the style carries a decimal point.
        double height = imageDimension.getHeight() * 0.75;
        // The shape's type attribute points at the shapetype declared just above it by its id, so
        // the two ids must change together. Only one v:shape is written, so the part holds a
        // single picture.
        String vml = "<xml xmlns:v=\"urn:schemas-microsoft-com:vml\" xmlns:o=\"urn:schemas-microsoft-com:office:office\""
                + " xmlns:x=\"urn:schemas-microsoft-com:office:excel\">\n"
                + " <o:shapelayout v:ext=\"edit\"><o:idmap v:ext=\"edit\" data=\"1\"/></o:shapelayout>\n"
                + " <v:shapetype id=\"_x0000_t75\" coordsize=\"21600,21600\" o:spt=\"75\" o:preferrelative=\"t\""
                + " path=\"m@4@5l@4@11@9@11@9@5xe\" filled=\"f\" stroked=\"f\">\n"
                + "  <v:stroke joinstyle=\"miter\"/>\n"
                + "  <v:path o:extrusionok=\"f\" gradientshapeok=\"t\" o:connecttype=\"rect\"/>\n"
                + "  <o:lock v:ext=\"edit\" aspectratio=\"t\"/>\n"
                + " </v:shapetype>\n"
                + " <v:shape id=\"" + escape(headerPos) + "\" o:spid=\"_x0000_s1025\" type=\"#_x0000_t75\""
                + " style=\"position:absolute;margin-left:0;margin-top:0;width:" + width + "pt;height:" + height + "pt;z-index:1\">\n"
                + "  <v:imagedata o:relid=\"" + escape(rIdPic) + "\" o:title=\"" + escape(pictureTitle) + "\"/>\n"
                + "  <o:lock v:ext=\"edit\" rotation=\"t\"/>\n"
                + " </v:shape>\n"
                + "</xml>\n";
        // The two resources close in reverse order, so the writer flushes its buffered characters
        // into the part's stream before that stream is closed.
        try (OutputStream out = getPackagePart().getOutputStream(); Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            writer.write(vml);
        }
    }
}
