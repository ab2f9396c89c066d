/*
 * Stand-in for the file-conversion service (SdkApiConfig, base = system property sdk.host, paths under
 * "sdk/"), which can't be had here: token login, upload (handle_type, option, file) -> file_key, polling,
 * and download of the result. Jobs and results live in memory; a conversion runs on a background thread.
 *
 * Real conversions, with PDFBox and javax.imageio:
 *   pdf2img (zip of page images, ~100 dpi), pdfsplit (zip of PDFs), pdfrotate, pdfcompress (images
 *   re-encoded as JPEG), pdf2txt, pdf2html, pdfextractimage (zip of the embedded images), img2pdf,
 *   img2jpg / img2png / img2bmp / img2icon (ICO with one PNG entry), imgcompress (JPEG), txt2pdf.
 * Stand-ins that hand back the uploaded bytes unchanged under the result's name (Office, e-book, CAD and
 * video conversions would outgrow their callers):
 *   pdf2word (.doc/.docx), pdf2excel (.xls/.xlsx), pdf2ppt (.ppt/.pptx), pdf2cad (.dwg/.dxf), eb2pdf,
 *   eb2word (.docx), eb2txt, word2pdf, excel2pdf, ppt2pdf, wps2pdf, xps2pdf, cad2pdf, cad2dwf,
 *   cadversion (.dwg/.dxf), wordcompress / pptcompress (same extension), videocompress (.mp4);
 *   word2img / excel2img / ppt2img / cad2img give a .zip with the upload inside.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static standin.StandIns.obj;

public final class ConversionServer {

    private static final int CONVERTING = 1;
    private static final int FAILED = 2;
    private static final int DONE = 3;

    private static final Set<String> REAL = new HashSet<>(Arrays.asList(
            "pdf2img", "pdfsplit", "pdfrotate", "pdfcompress", "pdf2txt", "pdf2html", "pdfextractimage",
            "img2pdf", "img2jpg", "img2png", "img2bmp", "img2icon", "imgcompress", "txt2pdf"));
    private static final Set<String> PASS_THROUGH = new HashSet<>(Arrays.asList(
            "pdf2word", "pdf2excel", "pdf2ppt", "pdf2cad", "eb2pdf", "eb2word", "eb2txt", "word2pdf", "excel2pdf",
            "ppt2pdf", "wps2pdf", "xps2pdf", "cad2pdf", "cad2dwf", "cad2img", "cadversion", "word2img",
            "excel2img", "ppt2img", "wordcompress", "pptcompress", "videocompress"));

    /** One upload and its conversion. */
    private static final class Job {
        final String handleType;
        final String uploadName;
        final JsonObject option;
        final byte[] upload;
        volatile int state = CONVERTING;
        volatile String resultName;
        volatile byte[] result;
        int polls;

        Job(String handleType, String uploadName, JsonObject option, byte[] upload) {
            this.handleType = handleType;
            this.uploadName = uploadName;
            this.option = option;
            this.upload = upload;
        }
    }

    private static final Map<String, String> tokensByEmail = new ConcurrentHashMap<>();
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private static final ExecutorService worker = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "stand-in conversion");
        t.setDaemon(true);
        return t;
    });

    private ConversionServer() {
    }

    // ---- for ApiServer ----

    /** The result's file name of a finished conversion, else null. */
    static String resultName(String fileKey) {
        Job j = jobs.get(fileKey);
        return j != null && j.state == DONE ? j.resultName : null;
    }

    /** 1 converting, 3 done, 2 failed or unknown file_key. */
    static int state(String fileKey) {
        Job j = jobs.get(fileKey);
        return j == null ? FAILED : j.state;
    }

    static String handleType(String fileKey) {
        Job j = jobs.get(fileKey);
        return j == null ? null : j.handleType;
    }

    // ---- HTTP ----

    static void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = StandIns.readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
            switch (ex.getRequestMethod() + " " + path) {
                case "POST login": login(ex, body); break;
                case "POST upload": upload(ex, body); break;
                case "GET getPollings": pollings(ex); break;
                case "GET download": download(ex); break;
                default: StandIns.sendJson(ex, 404, obj("code", 404, "msg", "not found"));
            }
        } catch (RuntimeException e) {
            StandIns.sendJson(ex, 500, obj("code", 500, "msg", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private static void login(HttpExchange ex, byte[] body) throws IOException {
        JsonObject in = StandIns.jsonBody(body);
        String email = StandIns.str(in, "email");
        String password = StandIns.str(in, "password");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            StandIns.sendJson(ex, 200, obj("code", 1, "msg", "email and password are required"));
            return;
        }
        // Any non-empty email and password get a token, and the same email always gets the same
        // token back; the password is never checked, unlike a real login.
        String token = tokensByEmail.computeIfAbsent(email, e -> "sdk" + UUID.randomUUID().toString().replace("-", ""));
        tokens.add(token);
        StandIns.sendJson(ex, 200, obj("code", 0, "data", obj("token", token)));
    }

    private static boolean authorized(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("token");
        return token != null && tokens.contains(token);
    }

    /** multipart with part "file"; headers handle_type, option (JSON text, may be empty), token. */
    private static void upload(HttpExchange ex, byte[] body) throws IOException {
        if (!authorized(ex)) {
            StandIns.sendJson(ex, 200, obj("code", 401, "msg", "invalid token"));
            return;
        }
        String handleType = ex.getRequestHeaders().getFirst("handle_type");
        if (handleType == null || !(REAL.contains(handleType) || PASS_THROUGH.contains(handleType))) {
            StandIns.sendJson(ex, 200, obj("code", 400, "msg", "unknown handle_type: " + handleType));
            return;
        }
        StandIns.Part file = StandIns.multipart(ex, body).get("file");
        if (file == null) {
            StandIns.sendJson(ex, 200, obj("code", 400, "msg", "no file part"));
            return;
        }
        final Job job = new Job(handleType, file.filename, option(ex.getRequestHeaders().getFirst("option")), file.data);
        String fileKey = UUID.randomUUID().toString().replace("-", "");
        jobs.put(fileKey, job);
        worker.execute(() -> convert(job));
        StandIns.sendJson(ex, 200, obj("code", 0, "msg", "ok", "data", obj("file_key", fileKey)));
    }

    private static JsonObject option(String text) {
        try {
            JsonElement e = text == null || text.trim().isEmpty() ? null : JsonParser.parseString(text);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** State 1 on a job's first poll whatever it is, so the app polls at least twice. */
    private static void pollings(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            StandIns.sendJson(ex, 200, obj("code", 401, "msg", "invalid token"));
            return;
        }
        String fileKey = StandIns.query(ex).get("file_key");
        Job job = fileKey == null ? null : jobs.get(fileKey);
        int state;
        if (job == null) {
            state = FAILED;
        } else {
            synchronized (job) {
                state = job.polls++ == 0 ? CONVERTING : job.state;
            }
        }
        StandIns.sendJson(ex, 200, obj("code", 0, "data",
                java.util.Collections.singletonList(obj("file_key", fileKey, "state", state))));
    }

    private static void download(HttpExchange ex) throws IOException {
        String fileKey = StandIns.query(ex).get("file_key");
        Job job = fileKey == null ? null : jobs.get(fileKey);
        if (job == null || job.state != DONE) {
            StandIns.sendJson(ex, 404, obj("code", 404, "msg", "no such result"));
            return;
        }
        String name = job.resultName;
        String type = URLConnection.guessContentTypeFromName(name);
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\""
                + name.replaceAll("[^\\x20-\\x7e]|\"", "_") + "\"; filename*=UTF-8''"
                + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
        if (type == null) type = "application/octet-stream";
        else if (type.startsWith("text/")) type += "; charset=UTF-8";
        StandIns.send(ex, 200, type, job.result);
    }

    // ---- conversions ----

    private static void convert(Job job) {
        try {
            String base = baseName(job.uploadName);
            String ext = resultExtension(job);
            byte[] out = REAL.contains(job.handleType) ? convertReal(job, base) : passThrough(job);
            job.resultName = base + "." + ext;
            job.result = out;
            job.state = DONE;
        } catch (Throwable e) { // unreadable input, bad option, ...
            job.state = FAILED;
        }
    }

    /** The upload's file name without directories, up to its first '.'. */
    private static String baseName(String uploadName) {
        String n = uploadName == null ? "" : uploadName.replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1);
        int dot = n.indexOf('.');
        if (dot >= 0) n = n.substring(0, dot);
        n = n.replaceAll("[\\x00-\\x1f:*?\"<>|]", "_").trim(); // characters file systems refuse
        return n.isEmpty() ? "file" : n;
    }

    private static String uploadExtension(String uploadName, String fallback) {
        String n = uploadName == null ? "" : uploadName;
        int dot = n.lastIndexOf('.');
        String ext = dot < 0 ? "" : n.substring(dot + 1).toLowerCase();
        return ext.matches("[a-z0-9]{1,6}") ? ext : fallback;
    }

    private static String opt(Job job, String key, String fallback) {
        String v = StandIns.str(job.option, key);
        return v == null || v.trim().isEmpty() ? fallback : v.trim().toLowerCase();
    }

    /** data_format if it is one of the allowed values, else the first allowed value. */
    private static String format(Job job, String... allowed) {
        String f = opt(job, "data_format", allowed[0]);
        return Arrays.asList(allowed).contains(f) ? f : allowed[0];
    }

    private static String resultExtension(Job job) {
        switch (job.handleType) {
            case "pdf2img": case "pdfsplit": case "pdfextractimage":
            case "cad2img": case "word2img": case "excel2img": case "ppt2img": return "zip";
            case "pdfrotate": case "pdfcompress": case "img2pdf": case "txt2pdf": case "eb2pdf": case "word2pdf":
            case "excel2pdf": case "ppt2pdf": case "wps2pdf": case "xps2pdf": case "cad2pdf": return "pdf";
            case "pdf2txt": case "eb2txt": return "txt";
            case "pdf2html": return "html";
            case "img2jpg": case "imgcompress": return "jpg";
            case "img2png": return "png";
            case "img2bmp": return "bmp";
            case "img2icon": return "ico";
            case "pdf2word": return format(job, "docx", "doc");
            case "pdf2excel": return format(job, "xls", "xlsx");
            case "pdf2ppt": return format(job, "ppt", "pptx");
            case "pdf2cad": case "cadversion": return format(job, "dwg", "dxf");
            case "eb2word": return "docx";
            case "cad2dwf": return "dwf";
            case "wordcompress": return uploadExtension(job.uploadName, "docx");
            case "pptcompress": return uploadExtension(job.uploadName, "pptx");
            case "videocompress": return "mp4";
            default: throw new IllegalArgumentException(job.handleType);
        }
    }

    /** Stand-in: the uploaded bytes unchanged, or a zip holding the upload for the *2img types. */
    private static byte[] passThrough(Job job) throws IOException {
        if (!"zip".equals(resultExtension(job))) return job.upload;
        Map<String, byte[]> entries = new HashMap<>();
        String name = job.uploadName == null ? "" : job.uploadName.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        entries.put(name.isEmpty() ? "file" : name, job.upload);
        return zip(entries);
    }

    private static byte[] convertReal(Job job, String base) throws IOException {
        switch (job.handleType) {
            case "img2pdf": return imageToPdf(readImage(job.upload));
            case "img2jpg": return writeImage(readImage(job.upload), "jpg", 0.9f);
            case "img2png": return writeImage(readImage(job.upload), "png", 1f);
            case "img2bmp": return writeImage(readImage(job.upload), "bmp", 1f);
            case "img2icon": return icon(readImage(job.upload));
            case "imgcompress": return writeImage(readImage(job.upload), "jpg", quality(job));
            case "txt2pdf": return textToPdf(new String(job.upload, StandardCharsets.UTF_8));
            default: break;
        }
        try (PDDocument doc = PDDocument.load(job.upload)) {
            doc.setAllSecurityToBeRemoved(true);
            switch (job.handleType) {
                case "pdf2img": return pdfToImages(doc, base, format(job, "jpg", "png", "bmp"));
                case "pdfsplit": return split(doc, base, opt(job, "page_value", "1"));
                case "pdfrotate": return rotate(doc, Integer.parseInt(opt(job, "data_format", "90")));
                case "pdfcompress": return compress(doc, quality(job));
                case "pdf2txt": return new PDFTextStripper().getText(doc).getBytes(StandardCharsets.UTF_8);
                case "pdf2html": return html(doc, base);
                case "pdfextractimage": return extractImages(doc, base, format(job, "jpg", "png", "bmp"));
                default: throw new IllegalArgumentException(job.handleType);
            }
        }
    }

    /** data_quality 0-100 as 0.0-1.0 (75 when absent). */
    private static float quality(Job job) {
        int q = (int) Math.round(Double.parseDouble(opt(job, "data_quality", "75")));
        return Math.max(0, Math.min(100, q)) / 100f;
    }

    // ---- PDF ----

    private static byte[] save(PDDocument doc) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        doc.save(out);
        return out.toByteArray();
    }

    private static byte[] pdfToImages(PDDocument doc, String base, String format) throws IOException {
        PDFRenderer renderer = new PDFRenderer(doc);
        Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        for (int i = 0; i < doc.getNumberOfPages(); i++) {
            BufferedImage page = renderer.renderImageWithDPI(i, 100, ImageType.RGB);
            entries.put(base + "_" + (i + 1) + "." + format, writeImage(page, format, 0.85f));
        }
        return zip(entries);
    }

    /** page_value "1": one PDF per page; otherwise ranges such as "1-2,3", one PDF each. */
    private static byte[] split(PDDocument doc, String base, String pageValue) throws IOException {
        int n = doc.getNumberOfPages();
        List<int[]> ranges = new ArrayList<>();
        if (pageValue.equals("1")) {
            for (int i = 1; i <= n; i++) ranges.add(new int[]{i, i});
        } else {
            for (String item : pageValue.split("[,，]")) {
                String[] ends = item.trim().split("\\s*[-~]\\s*");
                int from = Integer.parseInt(ends[0].trim());
                int to = ends.length > 1 ? Integer.parseInt(ends[1].trim()) : from;
                if (ends.length > 2 || from < 1 || to < from || to > n) throw new IllegalArgumentException(item);
                ranges.add(new int[]{from, to});
            }
        }
        Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        for (int[] r : ranges) {
            try (PDDocument part = new PDDocument()) {
                for (int p = r[0]; p <= r[1]; p++) part.importPage(doc.getPage(p - 1));
                entries.put(base + "_" + (r[0] == r[1] ? "" + r[0] : r[0] + "-" + r[1]) + ".pdf", save(part));
            }
        }
        return zip(entries);
    }

    private static byte[] rotate(PDDocument doc, int degrees) throws IOException {
        if (degrees % 90 != 0) throw new IllegalArgumentException("rotation " + degrees);
        for (PDPage page : doc.getPages()) page.setRotation(((page.getRotation() + degrees) % 360 + 360) % 360);
        return save(doc);
    }

    /** Every image XObject (also inside forms) re-encoded as JPEG at the given quality. */
    private static byte[] compress(PDDocument doc, float quality) throws IOException {
        Set<COSBase> seen = new HashSet<>();
        for (PDPage page : doc.getPages()) compressImages(doc, page.getResources(), quality, seen);
        return save(doc);
    }

    private static void compressImages(PDDocument doc, PDResources res, float quality, Set<COSBase> seen) throws IOException {
        if (res == null || !seen.add(res.getCOSObject())) return;
        for (COSName name : res.getXObjectNames()) {
            PDXObject x = res.getXObject(name);
            if (x instanceof PDImageXObject) {
                BufferedImage img = ((PDImageXObject) x).getImage();
                res.put(name, JPEGFactory.createFromImage(doc, img, quality));
            } else if (x instanceof PDFormXObject) {
                compressImages(doc, ((PDFormXObject) x).getResources(), quality, seen);
            }
        }
    }

    private static byte[] html(PDDocument doc, String base) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(base)).append("</title></head>\n<body>\n");
        for (int i = 1; i <= doc.getNumberOfPages(); i++) {
            stripper.setStartPage(i);
            stripper.setEndPage(i);
            h.append("<section class=\"page\"><h2>Page ").append(i).append("</h2>\n<pre>")
                    .append(escape(stripper.getText(doc))).append("</pre></section>\n");
        }
        return h.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The embedded images (pages and the forms they use), each once; no images -> failure. */
    private static byte[] extractImages(PDDocument doc, String base, String format) throws IOException {
        Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
        Set<COSBase> seen = new HashSet<>();
        for (PDPage page : doc.getPages()) collectImages(page.getResources(), base, format, entries, seen);
        if (entries.isEmpty()) throw new IOException("no images in the PDF");
        return zip(entries);
    }

    private static void collectImages(PDResources res, String base, String format, Map<String, byte[]> entries,
                                      Set<COSBase> seen) throws IOException {
        if (res == null || !seen.add(res.getCOSObject())) return;
        for (COSName name : res.getXObjectNames()) {
            PDXObject x = res.getXObject(name);
            if (x instanceof PDImageXObject && seen.add(x.getCOSObject())) {
                BufferedImage img = ((PDImageXObject) x).getImage();
                entries.put(base + "_" + (entries.size() + 1) + "." + format, writeImage(img, format, 0.9f));
            } else if (x instanceof PDFormXObject) {
                collectImages(((PDFormXObject) x).getResources(), base, format, entries, seen);
            }
        }
    }

    /** One page the size of the image (1 px = 1 pt). */
    private static byte[] imageToPdf(BufferedImage img) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(img.getWidth(), img.getHeight()));
            doc.addPage(page);
            PDImageXObject x = img.getColorModel().hasAlpha()
                    ? LosslessFactory.createFromImage(doc, img) : JPEGFactory.createFromImage(doc, img, 0.9f);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                cs.drawImage(x, 0, 0, img.getWidth(), img.getHeight());
            }
            return save(doc);
        }
    }

    /**
     * The text laid out on A4 pages in Helvetica (a standard 14 font, WinAnsi encoding): characters the
     * font cannot encode, e.g. Chinese, are written as '?'.
     */
    private static byte[] textToPdf(String text) throws IOException {
        PDType1Font font = PDType1Font.HELVETICA;
        float size = 11, leading = 14, margin = 50;
        PDRectangle a4 = PDRectangle.A4;
        float width = a4.getWidth() - 2 * margin;
        List<String> lines = new ArrayList<>();
        Map<Character, Character> usable = new HashMap<>();
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        for (String raw : text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1)) {
            StringBuilder clean = new StringBuilder();
            for (char c : raw.replace("\t", "    ").toCharArray()) {
                Character u = usable.get(c);
                if (u == null) {
                    u = encodable(font, c) ? c : '?';
                    usable.put(c, u);
                }
                clean.append(u.charValue());
            }
            wrap(clean.toString(), font, size, width, lines);
        }
        try (PDDocument doc = new PDDocument()) {
            int perPage = (int) ((a4.getHeight() - 2 * margin) / leading);
            for (int start = 0; start < lines.size() || start == 0; start += perPage) {
                PDPage page = new PDPage(a4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(font, size);
                    cs.setLeading(leading);
                    cs.newLineAtOffset(margin, a4.getHeight() - margin - size);
                    for (int i = start; i < Math.min(lines.size(), start + perPage); i++) {
                        cs.showText(lines.get(i));
                        cs.newLine();
                    }
                    cs.endText();
                }
                if (lines.isEmpty()) break;
            }
            return save(doc);
        }
    }

    private static boolean encodable(PDType1Font font, char c) {
        if (c < 0x20) return false;
        try {
            font.encode(String.valueOf(c));
            return true;
        } catch (IllegalArgumentException | IOException e) {
            return false;
        }
    }

    /** Greedy wrap at spaces (or anywhere when a word is too long). */
    private static void wrap(String line, PDType1Font font, float size, float width, List<String> out) throws IOException {
        int start = 0;
        while (true) {
            float w = 0;
            int end = start;
            while (end < line.length()) {
                w += font.getStringWidth(line.substring(end, end + 1)) / 1000 * size;
                if (w > width) break;
                end++;
            }
            if (end >= line.length()) {
                out.add(line.substring(start));
                return;
            }
            int space = line.lastIndexOf(' ', end);
            int cut = space > start ? space : Math.max(end, start + 1);
            out.add(line.substring(start, cut));
            start = cut < line.length() && line.charAt(cut) == ' ' ? cut + 1 : cut;
        }
    }

    // ---- images ----

    private static BufferedImage readImage(byte[] data) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        if (img == null) throw new IOException("not an image ImageIO can read");
        return img;
    }

    /** jpg and bmp get the image on white without alpha; jpg at the given quality. */
    private static byte[] writeImage(BufferedImage img, String format, float quality) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (format.equals("png")) {
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        }
        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.drawImage(img, 0, 0, null);
        g.dispose();
        if (format.equals("bmp")) {
            if (!ImageIO.write(rgb, "bmp", out)) throw new IOException("no BMP writer");
            return out.toByteArray();
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            ImageWriteParam p = writer.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(quality);
            writer.write(null, new IIOImage(rgb, null, null), p);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    /** An ICO file: ICONDIR with one PNG-compressed entry, scaled to at most 256x256. */
    private static byte[] icon(BufferedImage img) throws IOException {
        double scale = Math.min(1.0, Math.min(256.0 / img.getWidth(), 256.0 / img.getHeight()));
        int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
        BufferedImage argb = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = argb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        byte[] png = writeImage(argb, "png", 1f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le16(out, 0);                // reserved
        le16(out, 1);                // type: icon
        le16(out, 1);                // one image
        out.write(w == 256 ? 0 : w); // width, 0 = 256
        out.write(h == 256 ? 0 : h);
        out.write(0);                // no palette
        out.write(0);                // reserved
        le16(out, 1);                // colour planes
        le16(out, 32);               // bits per pixel
        le32(out, png.length);
        le32(out, 6 + 16);           // offset of the image data
        out.write(png);
        return out.toByteArray();
    }

    private static void le16(ByteArrayOutputStream out, int v) {
        out.write(v & 0xff);
        out.write((v >>> 8) & 0xff);
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        le16(out, v & 0xffff);
        le16(out, (v >>> 16) & 0xffff);
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                z.putNextEntry(new ZipEntry(e.getKey()));
                z.write(e.getValue());
                z.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
