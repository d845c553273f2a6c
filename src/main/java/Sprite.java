/*
 * Loads one numbered .bsprite file into flat byte and short arrays and draws its pieces as MIDP
 * images. parse splits the file into frame sizes, part records, a part table, anchor records, a
 * tag table, palettes and run-length coded pixels. renderFrames decodes frames into Images one
 * palette at a time, stored at frameImages[palette * frameCount + frame]. Drawing runs from
 * drawPart, which handles a tag's anchor, through drawSprite and drawPartAt to drawImage; drawPart
 * and drawPartAt each add their record's offsets and XOR its flip bits in, while fillVertices
 * computes the same anchor's box instead of drawing. A palette must be rendered before drawing
 * with it, because drawImage skips anything not yet rendered.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {

    /**
     * The sprite must not be drawn or rendered after this, since those paths index the nulled
     * arrays.
     */
    final void release() {
        frameSizes = null;
        partIds = null;
        partOffsets = null;
        partParams = null;
        partData = null;
        tagIds = null;
        tagOffsets = null;
        anchorData = null;
        palette = null;
        pixelData = null;
        pixelOffsets = null;
        // frameImages is still null if renderFrames was never called.
        for (int sprite = 0; frameImages != null && sprite < frameImages.length; sprite++) {
            frameImages[sprite] = null;
        }
        frameImages = null;
        System.gc();
        Thread.yield();
    }


    /**
     * Used for encoding -1: one less than the smallest power of two not below the color count. 16
     * colors give 15 and 5 give 7.
     */
    int paletteMask;

    /**
     * Set only for encoding 25840; 16 colors give indexMask 15 and indexBits 5.
     */
    int indexMask;

    int indexBits;
    /**
     * Palette read by decodePixels and drawImage. setPalette changes it for drawing, and
     * renderFrames swaps it only while decoding.
     */
    private int currentPalette;
    
    int frameCount = 0;
    int paletteCount = 0;
    
    Image[] frameImages;
    int[] palette;
    
    byte[] frameSizes;  // [frameIdx*2] = width, [frameIdx*2+1] = height
    short[] pixelOffsets;  // byte offset per frame in pixelData
    byte[] pixelData;  // all compressed pixel data
    short encoding;  // pixel encoding type (-1 or 10225)
    
    byte[] partIds;  // number of parts per entry
    byte[] partParams;  // x, y, width, height per entry
    short[] partOffsets;  // starting index in partData
    byte[] partData;  // imgId, dx, dy, flags per part
    
    byte[] tagIds;  // tag values 0-255
    byte[] anchorData;  // partId, flags, dx, dy per anchor
    short[] tagOffsets;  // starting index in anchorData

    Sprite() {
    }

    /**
     * Reads /<spr>.bsprite whole and parses it. If opening or reading throws, parse never runs and
     * frameCount stays 0, so renderFrames does nothing.
     */
    Sprite(int spr) {
        try {
            InputStream stream = GameWorld.openStream("/" + spr + ".bsprite");

            byte[] buffer;
            if (GameWorld.largeMemory)
                buffer = new byte[50000];
            else {
                buffer = new byte[23000];
            }
            // The file must fit in 50000 or 23000 bytes: anything beyond that is cut off. A read
            // may return less than asked, so reads go on until the end of the file.
            int length = 0;
            int n;
            while (length < buffer.length && (n = stream.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
            }
            byte[] all = new byte[length];
            System.arraycopy(buffer, 0, all, 0, length);
            
            GameWorld.closeStream(stream);

            parse(all, 0);

        } catch (Exception e) {
        }
        System.gc();
    }
    
    /**
     * Decodes frames start..end (end -1 means the last frame) into images for palette toDrawTo.
     * copyFrom first copies another palette's images, which the decode loop then overwrites for
     * the given range. currentPalette is set for the duration because decodePixels reads the palette
     * from it.
     */
    final void renderFrames(int toDrawTo, int start, int end, int copyFrom, boolean clearPixelsAfter) {
        if (frameCount == 0) {
            return;
        }
        if (end == -1) {
            end = frameCount - 1;
        }

        // Allocated once for all palettes; a later call for another palette fills its own slice.
        if (frameImages == null) {
            frameImages = new Image[paletteCount * frameCount];
        }

        // reuse the images of another palette for all frames
        if (copyFrom >= 0) {
            for (int spr = 0; spr <= frameCount - 1; spr++) {
                frameImages[(toDrawTo * frameCount + spr)] = frameImages[(copyFrom * frameCount + spr)]; // duplicate sprites
            }
        }
        
        int oldPalette = this.currentPalette;
        this.currentPalette = toDrawTo;
        
        System.gc();
        
        // A frame with zero width or height, or with no pixel data left after clearPixels, keeps
        // whatever image its slot already holds, copied or null.
        for (int frm = start; frm <= end; frm++) {  // create the frame images
            int sprWidth = frameSizes[frm * 2] & 0xff;
            int sprHeight = frameSizes[frm * 2 + 1] & 0xff;
            if (sprWidth <= 0 || sprHeight <= 0) {
                continue;
            }
            int[] pixels = decodePixels(frm);
            if (pixels == null) {
                continue;
            }

            boolean bitmask = false;
            int auxWidth = sprWidth;
            int auxHeight = sprHeight;

            int aux = auxWidth * auxHeight;

            // The image gets an alpha channel only when some pixel is not fully opaque.
            for (int b = 0; b < aux; b++) {
                if ((pixels[b] & 0xff000000) != 0xff000000) {
                    bitmask = true;
                    break;
                }
            }

            frameImages[toDrawTo * frameCount + frm] = Image.createRGBImage(pixels, auxWidth, auxHeight, bitmask);
        }
        System.gc();

        Thread.yield();

        // After clearPixels, later calls can no longer decode, so only copyFrom still fills slots.
        this.currentPalette = oldPalette;
        if (clearPixelsAfter) {
            clearPixels();
        }
        System.gc();
    }

    public final void clearPixels() {
        pixelData = null;
        pixelOffsets = null;
        palette = null;
    }


    /**
     * Returns the upper five bits of an anchor's flags byte, which parse filled from the anchor's
     * second stored byte. For example, stored bytes 0x0B and 5 pack to 0x5D and give 11 here; the
     * low three bits are the flip bits used by fillVertices and drawPart.
     */
    final int getPartFlags(int partIndex, int partNum) {
        int type = anchorData[(tagOffsets[partIndex] + partNum) * 4 + 1] >> 3 & 0x1f;
        return type;
    }

    final int getTagValue(int partIndex) {
        return tagIds[partIndex] & 0xff;
    }

    /**
     * The anchor record sits at (tagOffsets[tag] + partNum) * 4 and holds part id, flags, dx and
     * dy. Its offset moves the center only when flags has bit 32; flip bits 1 and 2 decide whether
     * it is added or subtracted.
     */
    final void fillVertices(int[] vertices, int partIndex, int partNum, int x, int y, int flags, int centerX, int centerY) {
        int tagInfoIndex = (tagOffsets[partIndex] + partNum) * 4;
        int part = anchorData[tagInfoIndex] & 0xff;

        if ((flags & 32) != 0) {

            if ((flags & 1) != 0) {
                centerX += anchorData[tagInfoIndex + 2];
            } else {
                centerX -= anchorData[tagInfoIndex + 2];
            }

            if ((flags & 2) != 0) {
                centerY += anchorData[tagInfoIndex + 3];
            } else {
                centerY -= anchorData[tagInfoIndex + 3];
            }
        }

        // `^` binds more loosely than `&`, so this gives flags XOR (anchor flags & 7).
        computeVertices(vertices, part, x, y, flags ^ anchorData[tagInfoIndex + 1] & 7, centerX, centerY);
    }
    

    /**
     * Writes left, top, right and bottom into vertices in units of 1/256 pixel, so x and y must
     * already be in those units while pixel values are shifted left by 8. A flip measures from the
     * part's far edge. With px -4, width 10 and centerX 0, unflipped gives left x - 4*256 and
     * right x + 6*256; flipped, centerX becomes 6, giving x - 6*256 and x + 4*256.
     */
    private void computeVertices(int[] vertices, int frameIndex, int x, int y, int flip, int centerX, int centerY) {
        frameIndex <<= 2;

        byte px = partParams[frameIndex++];
        byte py = partParams[frameIndex++];
        int width = partParams[frameIndex++] & 0xff;
        int height = partParams[frameIndex] & 0xff;

        if ((flip & 1) != 0) {
            centerX += px + width;
        } else {
            centerX -= px;
        }
        
        if ((flip & 2) != 0) {
            centerY += py + height;
        } else {
            centerY -= py;
        }

        vertices[0] = x - (centerX << 8);
        vertices[1] = y - (centerY << 8);
        vertices[2] = vertices[0] + (width << 8);
        vertices[3] = vertices[1] + (height << 8);

    }


    /**
     * Unlike fillVertices, the anchor offset always applies here, subtracted normally and added
     * when the matching flip bit is set. The part is then drawn at x - centerX, y - centerY with
     * the anchor's three flip bits XOR-ed into flip.
     */
    final void drawPart(Graphics g, int partIndex, int partNum, int x, int y, int flip, int centerX, int centerY) {

        int tagInfoIndex = (tagOffsets[partIndex] + partNum) * 4;
        int part = anchorData[tagInfoIndex] & 0xff;

        if ((flip & 1) != 0) {
            centerX += anchorData[tagInfoIndex + 2];
        } else {
            centerX -= anchorData[tagInfoIndex + 2];
        }

        if ((flip & 2) != 0) {
            centerY += anchorData[tagInfoIndex + 3];
        } else {
            centerY -= anchorData[tagInfoIndex + 3];
        }

        drawSprite(g, part, x - centerX, y - centerY, flip ^ anchorData[tagInfoIndex + 1] & 7, centerX, centerY);
    }

    
    /**
     * Loops over the entry's part records, which start at partOffsets[idx] in partData, all at the
     * same base position.
     */
    final void drawSprite(Graphics g, int idx, int dx, int dy, int flip, int dx2, int dx3) {

        int len = partIds[idx] & 0xff;

        for (int anchor = 0; anchor < len; anchor++) {
            drawPartAt(g, idx, anchor, dx, dy, flip);
        }
    }

    // width of the image used by the first part of an entry
    final int getPartWidth(int idx) {
        int ptr = partOffsets[idx] << 2;
        int img = partData[ptr] & 0xff;
        return frameSizes[img << 1] & 0xff;
    }

    // height of the image used by the first part of an entry
    final int getPartHeight(int idx) {
        int ptr = partOffsets[idx] << 2;
        int img = partData[ptr] & 0xff;
        return frameSizes[(img << 1) + 1] & 0xff;
    }

    /**
     * Under a horizontal flip the offset is subtracted and the image width taken off too, so the
     * part mirrors around the base point. With base 100, offset 5 and width 20, it draws at 105
     * unflipped and at 75 flipped, covering 75..95 instead of 105..125.
     */
    private void drawPartAt(Graphics g, int idx, int anchor, int dx, int dy, int flip) {
        idx = (partOffsets[idx] + anchor) << 2;
        int part = partData[idx + 3] & 0xff;
        int sdx = partData[idx] & 0xff;
        if ((flip & 1) != 0) {
            dx = dx - partData[idx + 1];
        } else {
            dx = dx + partData[idx + 1];
        }

        if ((flip & 2) != 0) {
            dy = dy - partData[idx + 2];
        } else {
            dy = dy + partData[idx + 2];
        }

        if ((flip & 1) != 0) {
            dx -= frameSizes[sdx << 1] & 0xff;
        }

        if ((flip & 2) != 0) {
            dy -= frameSizes[(sdx << 1) + 1] & 0xff;
        }

        drawImage(g, sdx, dx, dy, flip ^ part & 0xf);
    }


    /**
     * Draws the current palette's image with its top-left corner at dx, dy + 8. It draws nothing
     * when the frame has no size, no images exist, or the palette's first frame or this frame is
     * not rendered.
     */
    private void drawImage(Graphics g, int spr, int dx, int dy, int flip) {

        int sprWidth = frameSizes[spr << 1] & 0xff;
        int sprHeight = frameSizes[(spr << 1) + 1] & 0xff;
        if (sprWidth <= 0 || sprHeight <= 0) {
            return;
        }

        Image img = null;
        if ((frameImages != null) && (frameImages[(this.currentPalette * frameCount)] != null)) {
            img = frameImages[(this.currentPalette * frameCount + spr)];
        }

        if (img == null) {
            return;
        }

        int auxWidth = img.getWidth();
        int auxHeight = img.getHeight();
        dx += 0;
        dy += 8;

        // Flip bits map to MIDP Sprite transforms: 0 TRANS_NONE, 1 TRANS_MIRROR_ROT180 (vertical
        // flip), 2 TRANS_MIRROR (horizontal), 3 TRANS_ROT180 (both).
        if ((flip & 1) != 0) {
            if ((flip & 2) != 0) {
                g.drawRegion(img, 0, 0, auxWidth, auxHeight, 3, dx, dy, 0);
            } else {
                g.drawRegion(img, 0, 0, auxWidth, auxHeight, 2, dx, dy, 0);
            }
        } else if ((flip & 2) != 0) {
            g.drawRegion(img, 0, 0, auxWidth, auxHeight, 1, dx, dy, 0);
        } else {
            g.drawRegion(img, 0, 0, auxWidth, auxHeight, 0, dx, dy, 0);
        }

    }

    /**
     * Decodes frame spr into ARGB pixels from the current palette and returns null once
     * clearPixels has run. For an encoding other than -1 or 10225 the array comes back all zero,
     * which renderFrames turns into a fully transparent image.
     */
    private int[] decodePixels(int spr) {

        if (pixelData == null || pixelOffsets == null) {
            return null;
        }

        int width = frameSizes[spr << 1] & 0xff;
        int height = frameSizes[(spr << 1) + 1] & 0xff;

        int[] pixels = new int[width * height];

        // Picks the palette block for currentPalette. With 2 palettes of 16 colors, palette 1 starts
        // at index 16.
        int palOffset = currentPalette * this.palette.length / paletteCount;
        byte[] data = pixelData;
        int ptr = pixelOffsets[spr] & 0xffff;
        int ptr0 = 0;
        int pixelCount = width * height;

        int b;
        int reps;
        int packed;

        if (this.encoding == -1) {
            int bitsPerPixel = 0;

            try {
                // bitsPerPixel counts the mask's low one bits: mask 15 gives 4 and mask 0 gives 0.
                while ((paletteMask & 1 << bitsPerPixel) != 0) {
                    bitsPerPixel++;
                }

                // low bits: color index, high bits: extra repeat count
                while (ptr0 < pixelCount) {
                    b = data[(ptr++)] & 0xff;

                    int colorIdx = b & paletteMask;

                    int color = this.palette[(palOffset + colorIdx)];

                    // Each byte writes reps + 1 pixels, so with 4 index bits 0x3A writes color 10
                    // four times. A run past the frame's end stops decoding through the catch and
                    // keeps the pixels written so far.
                    reps = b >> bitsPerPixel;
                    do {
                        pixels[(ptr0++)] = color;
                        reps--;
                    } while (reps >= 0);
                }
            } catch (Exception ex) {
            }

        } else {
            if (this.encoding == 10225) {
                while (ptr0 < pixelCount) {
                    b = data[(ptr++)] & 0xff;

                    if (b > 127) // run: count - 128, then color index
                    {
                        packed = data[(ptr++)] & 0xff;

                        int color = palette[(palOffset + packed)];

                        // A run byte 0x85 followed by 2 writes five pixels of color 2; 0x80
                        // consumes both bytes and writes none.
                        b -= 128;

                        do {
                            int n = b;
                            b--;
                            if (n <= 0) {
                                break;
                            }
                            pixels[(ptr0++)] = color;
                        } while (true);
                    } else {
                        packed = palette[(palOffset + b)]; // single pixel
                        pixels[(ptr0++)] = packed;
                    }
                }
            }
        }
        return pixels;
    }

    final void setPalette(int index) {
        this.currentPalette = index;
    }
    
    /**
     * Reads the sections in file order, each introduced by a little-endian 16-bit count, with i as
     * the running read position. Any exception, such as a read past the data's end, is swallowed
     * and leaves the fields read so far.
     */
    private void parse(byte[] data, int i) {
        try {
            int b0;
            int b1;
            System.gc();
            
            //<editor-fold defaultstate="collapsed" desc="Skip 6 bytes">
            i += 6;
            //</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="Read frameCount">
            b0 = data[i++] & 0xff;
            b1 = data[i++] & 0xff;
            this.frameCount = (b0 + (b1 << 8));
            
            if (this.frameCount > 0) {
                // width and height per frame
                this.frameSizes = new byte[this.frameCount << 1];
                int spr = 0;
                while (spr < this.frameCount * 2) {
                    this.frameSizes[spr] = data[(i++)];
                    spr++;
                }
            }
            //</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="Section 2: Part Data (4 bytes each)">
            b0 = data[i++] & 0xff;
            b1 = data[i++] & 0xff;
            int partDataLength;
            // The count is in 4-byte part records.
            if ((partDataLength = b0 + (b1 << 8)) > 0) {
                this.partData = new byte[partDataLength << 2];
                System.arraycopy(data, i, this.partData, 0, this.partData.length);
                i += this.partData.length;
            }
            //</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="Section 3: Part Table">
            b0 = data[i++] & 0xff;
            b1 = data[i++] & 0xff;
            int partTableLength;
            if ((partTableLength = b0 + (b1 << 8)) > 0) {
                this.partIds = new byte[partTableLength];
                this.partOffsets = new short[partTableLength];
                int ptr = 0;
                // Each entry is 4 bytes: part count, a skipped byte, then a 16-bit little-endian
                // index into the part records. Four bytes of position and size per entry follow
                // the whole table.
                while (ptr < partTableLength) {
                    this.partIds[ptr] = data[(i++)];
                    i++;
                    int partOffset = data[(i++)] & 0xff;
                    partOffset += (data[(i++)] & 0xff) << 8;
                    this.partOffsets[ptr] = ((short) partOffset);
                    ptr++;
                }

                int partParmLength = partTableLength << 2;
                this.partParams = new byte[partParmLength];
                for (int partParm = 0; partParm < partParmLength; partParm++) {
                    this.partParams[partParm] = data[(i++)];
                }
            }
            //</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="Section 4: Anchor Data">
            b0 = data[i++] & 0xff;
            b1 = data[i++] & 0xff;
            int anchorDataLength;
            if ((anchorDataLength = b0 + (b1 << 8)) > 0) {
                this.anchorData = new byte[anchorDataLength * 4];
                
                // Anchors are stored as 5 bytes; the fifth one is merged into the flags byte.
                byte[] data2 = new byte[5 * anchorDataLength];
                System.arraycopy(data, i, data2, 0, data2.length);
                i += data2.length;
                
                // Bytes 0, 2 and 3 are copied. Byte 1 keeps its low five bits shifted up by 3, and
                // the fifth byte is ORed into the low three bits, which stays exact only while it
                // is below 8.
                for (int n = 0; n < anchorDataLength; n++) {
                    this.anchorData[(n * 4)] = data2[(n * 5)];
                    this.anchorData[(n * 4 + 2)] = data2[(n * 5 + 2)];
                    this.anchorData[(n * 4 + 3)] = data2[(n * 5 + 3)];
                    byte encFlag = data2[(n * 5 + 4)];
                    this.anchorData[(n * 4 + 1)] = (byte) (data2[(n * 5 + 1)] << 3 & 0xff | encFlag);
                }
            }
            //</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="Section 5: Tag Table">
            b0 = data[i++] & 0xff;
            b1 = data[i++] & 0xff;
            int tagTableLength;
            if ((tagTableLength = b0 + (b1 << 8)) > 0) {
                this.tagIds = new byte[tagTableLength];
                this.tagOffsets = new short[tagTableLength];
                int ptr = 0;
                // Same 4-byte layout as the part table: tag value, a skipped byte, then a 16-bit
                // index into the anchor records.
                while (ptr < tagTableLength) {
                    this.tagIds[ptr] = data[(i++)];
                    i++;
                    int tagOffset = data[(i++)] & 0xff;
                    tagOffset += (data[(i++)] & 0xff) << 8;
                    this.tagOffsets[ptr] = ((short) tagOffset);
                    ptr++;
                }
            }
            //</editor-fold>

            if (frameCount <= 0) {
                System.gc();
                return;
            }
            //<editor-fold defaultstate="collapsed" desc="Section 6: Palettes">
            // two unused bytes
            i += 2;
            
            // palette count
            this.paletteCount = data[i++] & 0xff;
            
            // colors per palette
            int colorCount = data[i++] & 0xff;
            
            int spr0;
            int palIdx0 = 0;
            
            this.palette = new int[(this.paletteCount * colorCount)];
            
            while (palIdx0 < paletteCount) {
                spr0 = 0;
                while (spr0 < colorCount) {
                    
                    b0 = data[i++] & 0xff;
                    b1 = data[i++] & 0xff;
                    int b = b0 + (b1 << 8);
                    
                    int paletteCol = palIdx0 * colorCount + spr0;
                    
                    // expand 4-bit ARGB channels to 8 bits each
                    int palMap = (b & 0xf000) << 16 | (b & 0xf000) << 12 | (b & 0xf00) << 12 | (b & 0xf00) << 8
                            | (b & 0xf0) << 8 | (b & 0xf0) << 4 | (b & 0xf) << 4 | b & 0xf;
                    // Each nibble is repeated, so 0xF80C becomes 0xFF8800CC: opaque, red 0x88,
                    // green 0, blue 0xCC.
                    palette[(paletteCol)] = palMap;
                    
                    spr0++;
                }
                palIdx0++;
            }
            //</editor-fold>
            //<editor-fold defaultstate="collapsed" desc="Section 7: Encoding">
            b0 = data[i++] & 0xff;
            b1 = data[i++] & 0xff;
            
            this.encoding = (short) (b0 + (b1 << 8));
            
            if (this.encoding == 25840) {
                int rest = colorCount - 1;
                this.indexMask = 1;
                this.indexBits = 1;
                while (rest != 0) {
                    rest >>= 1;
                    this.indexMask <<= 1;
                    this.indexBits += 1;
                }
                this.indexMask -= 1;
            }
            
            if (this.encoding == -1) {
                int rest = colorCount - 1;
                this.paletteMask = 1;
                while (rest != 0) {
                    rest >>= 1;
                    this.paletteMask <<= 1;
                }
                this.paletteMask -= 1;
            }
            
            // Two passes over the same frames, each prefixed by its 16-bit little-endian length:
            // the first sums the lengths to size pixelData and notes each start, and the second
            // copies the bytes. With lengths 120 and 80 the starts are 0 and 120, and pixelData
            // holds 200 bytes.
            if (this.frameCount > 0) {
                this.pixelOffsets = new short[this.frameCount];
                spr0 = 0;
                int pOffs = 0;
                int ptr = i;

                int frameOffset;
                while (spr0 < this.frameCount) { // Searching loop
                    int frameLength = data[(ptr++)] & 0xff;
                    frameLength += ((data[(ptr++)] & 0xff) << 8);
                    // Stored as a short but read back through & 0xffff, so starts up to 65535
                    // survive.
                    this.pixelOffsets[spr0] = ((short) pOffs);
                    ptr += frameLength;
                    pOffs += frameLength;
                    spr0 += 1;
                }
                this.pixelData = new byte[pOffs];
                spr0 = 0;
                while (spr0 < this.frameCount) { // Writing loop
                    int frameLength = data[(i++)] & 0xff;
                    frameLength += ((data[(i++)] & 0xff) << 8);
                    frameOffset = this.pixelOffsets[spr0];
                    System.arraycopy(data, i, this.pixelData, frameOffset & 0xffff, frameLength);
                    i += frameLength;
                    spr0++;
                }
            }
            //</editor-fold>
            
            System.gc();

        } catch (Exception ex) {
        }
    }

}
