/*
 * Stand-in for the presentation server program that runs on the computer. The real one drives
 * the computer's presentation software, which no machine here has: this one serves plain-text
 * presentations from a folder, in the packets that the app reads and writes.
 *
 * Run: java stubs/server/PresentationServer.java <address> <folder> [port]
 *
 * Each *.txt file in the folder is one presentation, its slides separated by blank lines; a
 * slide's first line is its title, the second its subtitle, the rest its notes. <name>.<n>.png
 * beside it, where present, is the image of slide n (from 1); in "Notes and slide images" mode a
 * slide without one gets a plain light 320x240 PNG. It prints a line for each packet that it
 * reads and sends.
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

public class PresentationServer {
    // App to server
    private static final int PACK_QUERYFORAPP = 1;
    private static final int PACK_KEYPRESS = 4;
    private static final int PACK_SWIPE = 5;
    private static final int PACK_DOUBLE_TAP = 6;
    private static final int PACK_PORT_SCAN = 7;
    private static final int PACK_SETTINGS = 8;
    private static final int PACK_SCREENPROPERTY = 12;
    private static final int PACK_PRELOAD_ACK = 13;
    private static final int PACK_DISCONNECT = 15;
    private static final int PACK_ALIVE_ACK = 16;
    // Server to app
    private static final int PACK_LIST = 2;
    private static final int PACK_TEXT = 3;
    private static final int PACK_PRELOAD_SLIDE = 5;
    private static final int PACK_LOAD_PRELOAD = 6;
    private static final int PACK_QUERY_ALIVE = 7;
    private static final int PACK_PROPERTY = 9;
    private static final int PACK_SHOW_PROGRESS = 10;
    private static final int PACK_SLIDE = 13;
    private static final int PACK_SLIDE_DEFAULT_IMAGE = 14;
    // Title canvas
    private static final int TITLECANVAS_TEXT = 0;
    private static final int TITLECANVAS_TEXT_IMAGE_NOTIYF = 1;
    private static final int TITLECANVAS_IMAGE_UPDATE = 2;
    // Values of the app's Common
    private static final int NUM_LEFT = 0x0A;
    private static final int NUM_RIGHT = 0x0B;
    private static final int PRELOAD_ANIMATION_RIGHT = 1;
    private static final int PRELOAD_ANIMATION_LEFT = 2;
    private static final int MAIN_CONNECT_PRELOAD = 1;
    private static final int MAIN_CONNECT_SLIDE = 2;
    private static final int SERVER_VERSION = 600;

    private final File mFolder;

    private PresentationServer(File folder) {
        mFolder = folder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java PresentationServer.java <address> <folder> [port]");
            System.exit(2);
        }
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 53459;
        PresentationServer server = new PresentationServer(new File(args[1]).getAbsoluteFile());
        try (ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(args[0]))) {
            System.out.println("Serving " + server.mFolder + " on " + listener.getLocalSocketAddress());
            while (true) {
                Socket socket = listener.accept();
                new Thread(() -> server.serve(socket)).start();
            }
        }
    }

    /** A presentation: its name, and each slide's title, subtitle, notes and image. */
    private static class Slide {
        String title = "";
        String subTitle = "";
        String notes = "";
        byte[] image = new byte[0];
    }

    private List<String> presentationNames() {
        String[] files = mFolder.list((dir, name) -> name.endsWith(".txt"));
        List<String> names = new ArrayList<>();
        for (String file : files == null ? new String[0] : files) {
            names.add(file.substring(0, file.length() - 4));
        }
        names.sort(null);
        return names;
    }

    private List<Slide> slides(String name) throws IOException {
        String text = Files.readString(new File(mFolder, name + ".txt").toPath()).replace("\r\n", "\n");
        List<Slide> slides = new ArrayList<>();
        for (String block : text.trim().split("\n\\s*\n")) {
            List<String> lines = Arrays.asList(block.split("\n"));
            Slide slide = new Slide();
            slide.title = lines.get(0);
            slide.subTitle = lines.size() > 1 ? lines.get(1) : "";
            slide.notes = lines.size() > 2 ? String.join("\r", lines.subList(2, lines.size())) : "";
            File image = new File(mFolder, name + "." + (slides.size() + 1) + ".png");
            if (image.isFile()) {
                slide.image = Files.readAllBytes(image.toPath());
            }
            slides.add(slide);
        }
        return slides;
    }

    /** One connection: reads the app's packets (0, type, 2-byte length, payload) and answers. */
    private void serve(Socket socket) {
        String peer = socket.getRemoteSocketAddress().toString();
        System.out.println(peer + " connected");
        try (Socket s = socket) {
            Connection connection = new Connection(s.getOutputStream(), peer);
            DataInputStream in = new DataInputStream(s.getInputStream());
            while (true) {
                byte[] header = new byte[4];
                in.readFully(header);
                byte[] payload = new byte[((header[2] & 0xFF) << 8) | (header[3] & 0xFF)];
                in.readFully(payload);
                System.out.println(peer + " < type " + header[1] + ", " + payload.length + " bytes");
                if (!connection.handle(header[1], payload)) {
                    break;
                }
            }
        } catch (EOFException e) {
            System.out.println(peer + " closed");
        } catch (IOException e) {
            System.out.println(peer + " " + e);
        }
    }

    private class Connection {
        private final OutputStream mOut;
        private final String mPeer;
        private int mMode = MAIN_CONNECT_SLIDE;
        private List<Slide> mSlides = new ArrayList<>();
        private int mCurrent = 1;
        private int mPreloaded;

        Connection(OutputStream out, String peer) {
            mOut = out;
            mPeer = peer;
        }

        /** Answers one packet; false closes the connection. */
        boolean handle(int type, byte[] payload) throws IOException {
            switch (type) {
                case PACK_PORT_SCAN:
                    mOut.write(mFolder.getName().getBytes(StandardCharsets.UTF_8));
                    System.out.println(mPeer + " > name " + mFolder.getName());
                    return false;
                case PACK_QUERYFORAPP:
                    send(PACK_QUERY_ALIVE);
                    send(PACK_PROPERTY, number(SERVER_VERSION));
                    break;
                case PACK_SETTINGS:
                    mMode = payload[2];
                    open();
                    break;
                case PACK_KEYPRESS:
                case PACK_SWIPE:
                    if (payload[0] == NUM_RIGHT && mCurrent < mSlides.size()) {
                        showSlide(mCurrent + 1, PRELOAD_ANIMATION_RIGHT);
                    } else if (payload[0] == NUM_LEFT && mCurrent > 1) {
                        showSlide(mCurrent - 1, PRELOAD_ANIMATION_LEFT);
                    }
                    break;
                case PACK_PRELOAD_ACK:
                    if (mMode == MAIN_CONNECT_PRELOAD && mPreloaded < mSlides.size()) {
                        preload(mPreloaded + 1);
                    }
                    break;
                case PACK_DOUBLE_TAP:
                    if (!mSlides.isEmpty()) {
                        send(PACK_TEXT, mSlides.get(mCurrent - 1).notes.getBytes(StandardCharsets.UTF_8));
                    }
                    break;
                case PACK_DISCONNECT:
                    return false;
                default:
                    // PACK_ALIVE_ACK, PACK_SCREENPROPERTY: printed only
                    break;
            }
            return true;
        }

        /** Sends the presentations' names, then opens the first one in the app's mode. */
        private void open() throws IOException {
            List<String> names = presentationNames();
            if (names.isEmpty()) {
                send(PACK_TEXT, ("No presentation in " + mFolder.getName()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[][] list = new byte[names.size()][];
            for (int i = 0; i < list.length; i++) {
                list[i] = text(names.get(i));
            }
            send(PACK_LIST, list);
            send(PACK_SHOW_PROGRESS, text("Opening " + names.get(0)));
            mSlides = slides(names.get(0));
            mCurrent = 1;
            if (mMode == MAIN_CONNECT_PRELOAD) {
                preload(1);
            } else {
                showSlide(1, 0);
            }
        }

        private void showSlide(int number, int direction) throws IOException {
            mCurrent = number;
            Slide slide = mSlides.get(number - 1);
            if (mMode == MAIN_CONNECT_PRELOAD) {
                send(PACK_PRELOAD_SLIDE, number(number), number(direction));
            } else if (mMode == MAIN_CONNECT_SLIDE) {
                send(PACK_SLIDE_DEFAULT_IMAGE, text(slide.title), text(slide.subTitle), text(slide.notes));
            } else {
                send(PACK_SLIDE, new byte[] {TITLECANVAS_TEXT_IMAGE_NOTIYF}, text(slide.title), text(slide.subTitle), text(slide.notes));
                byte[] image = slide.image.length > 0 ? slide.image : plainImage();
                send(PACK_SLIDE, new byte[] {TITLECANVAS_IMAGE_UPDATE}, length3(image.length), new byte[4], image);
            }
        }

        /** A solid light 320x240 PNG, for a slide that has no image of its own. */
        private byte[] plainImage() throws IOException {
            BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(0xE8EEF4));
            graphics.fillRect(0, 0, 320, 240);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }

        private void preload(int number) throws IOException {
            mPreloaded = number;
            Slide slide = mSlides.get(number - 1);
            send(PACK_LOAD_PRELOAD, new byte[] {TITLECANVAS_TEXT}, number(number), number(mSlides.size()),
                    text(slide.title), text(slide.subTitle), text(slide.notes));
            send(PACK_LOAD_PRELOAD, new byte[] {TITLECANVAS_IMAGE_UPDATE}, number(number), number(mCurrent),
                    length3(slide.image.length), new byte[4], slide.image);
        }

        /** A packet to the app: 0, the type, the payload's length in 3 bytes, the payload. */
        private void send(int type, byte[]... parts) throws IOException {
            int length = 0;
            for (byte[] part : parts) {
                length += part.length;
            }
            mOut.write(0);
            mOut.write(type);
            mOut.write(length3(length));
            for (byte[] part : parts) {
                mOut.write(part);
            }
            mOut.flush();
            System.out.println(mPeer + " > type " + type + ", " + length + " bytes");
        }
    }

    private static byte[] number(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    private static byte[] length3(int value) {
        return new byte[] {(byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** A UTF-8 text after its 2-byte length. */
    private static byte[] text(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[2 + bytes.length];
        System.arraycopy(number(bytes.length), 0, out, 0, 2);
        System.arraycopy(bytes, 0, out, 2, bytes.length);
        return out;
    }
}
