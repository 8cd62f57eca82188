/*
 * Serves images from a configured base folder, either as the original file or as a cached, resized
 * JPEG. onSource looks up the requested image type in the config and confines the requested path
 * to the base folder. For non-raw types it derives a cache file name from hashes of the folder,
 * the filename and the type. When that cache file is missing or older than the source, the
 * source's JPEG metadata is read once and shared by two steps: generateThumb scales the image
 * through an external convert command or Java2D, and updateImageMeta refreshes the stored
 * dimensions in the IMAGES table. The response is then sourced from the cache file.
 */
package org.teldafen.photonk.datalayer;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectory;
import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.util.NoSuchElementException;

import javax.imageio.ImageIO;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.layer0.representation.IBinaryStreamRepresentation;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.IHDSNodeList;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.layer0.representation.impl.HDSPredicateFactory;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

public class ImageAccessor extends StandardAccessorImpl {
    public ImageAccessor() {
        // The accessor keeps no instance fields, and every value lives in per-request locals, so
        // concurrent requests share no state here.
        declareThreadSafe();
        }

    public void onSource(INKFRequestContext aHelper) throws Exception {

        IHDSNode config = (IHDSNode) aHelper.source("res:/etc/photonkConfig.xml", IHDSNode.class);

        String imageType = aHelper.getThisRequest().getArgumentValue("image-type");
        IHDSNode type;
        try {
            // A type with no matching id can end as either a null first node or a
            // NoSuchElementException; the null case is turned into the same exception so both give
            // one formatted error naming the requested type.
            type = config.getNodes("/config/types/type").filter(HDSPredicateFactory.namedChildEquals("id", imageType)).getFirstNode();
            if (type == null) throw new NoSuchElementException(imageType);
        } catch (NoSuchElementException e) {
            throw aHelper.createFormattedException("EX_PHOTONK_BAD_IMAGE_TYPE", "EX_PHOTONK_BAD_IMAGE_TYPE", null, null, new Object[]{imageType});
        }

        String path = aHelper.getThisRequest().getArgumentValue("path");
        String base = (String) config.getFirstValue("/config/base");

        File srcFile = new File(base, path);
        // When FolderAccessor.isInside reports the joined file as outside the base folder, the
        // request fails as not found before any file is read.
        if (!FolderAccessor.isInside(new File(base, ""), srcFile)) throw new FileNotFoundException(path);

        String quality = (String) type.getFirstValue("quality");

        // Only a quality of "raw" returns the source file untouched; any other value goes through
        // the thumbnail cache, and "fast" is checked again inside generateThumb.
        if (quality.equals("raw")) {
            INKFResponseReadOnly resp = aHelper.sourceForResponse(srcFile.toURI().toString());
            aHelper.createResponseFrom(resp);

            } else {
            String thumbBase = (String) config.getFirstValue("/config/thumbCache");

            // Split at the last slash, so "2009/trip/a.jpg" gives folder "2009/trip" and filename
            // "a.jpg", while a bare "a.jpg" gives folder "/". The folder is later matched against
            // FOLDERS.PATH with a trailing slash added.
            int lastSlash = path.lastIndexOf('/');
            String folder;
            String filename;
            if (lastSlash >= 0) {
                folder = path.substring(0, lastSlash);
                filename = path.substring(lastSlash + 1);
                } else {
                folder = "/";
                filename = path;
                }

            String folderHash = Integer.toHexString(folder.hashCode());
            // The filename hash is XOR'ed with the type's hash so each image type of the same file
            // gets its own cache entry inside the folder's hash directory. toHexString of a
            // negative hash yields eight hex digits.
            String filenameHash = Integer.toHexString(filename.hashCode() ^ imageType.hashCode());

            // thumbBase is joined by plain concatenation, so the configured value needs its own
            // trailing separator.
            String thumbPath = thumbBase + folderHash + File.separatorChar + filenameHash + ".jpg";
            File thumbFile = new File(thumbPath);

            // The source's existence is checked only on this cached path; the raw path leaves a
            // missing file to the file request.
            if (!srcFile.exists()) throw new FileNotFoundException(srcFile.getAbsolutePath());

            // Freshness is judged only by modification times; an existing thumbnail at least as
            // new as the source is reused without reading the source.
            if (!thumbFile.exists() || thumbFile.lastModified() < srcFile.lastModified()) {
                // thumbnail missing or older than the source file. regenerate & cache.

                boolean useImageMagick = Boolean.parseBoolean(config.getFirstValue("/config/useImageMagick").toString());

                // The stream is used only by readMetadata, and the finally block closes it even
                // when thumbnail generation or the database update throws.
                FileInputStream srcStream = new FileInputStream(srcFile);
                try {
                    Metadata metadata = JpegMetadataReader.readMetadata(srcStream);

                    generateThumb(srcFile, thumbFile, type, metadata, useImageMagick, aHelper);

                    updateImageMeta(srcFile, folder, filename, metadata, aHelper);
                    } finally {
                    srcStream.close();
                    }
                }

            // establish the thumbnail as dependent on the source file
            aHelper.source(srcFile.toURI().toString());
            // The cache file is served even right after regeneration, so every non-raw response
            // comes from the same place.
            INKFResponseReadOnly resp = aHelper.sourceForResponse(thumbFile.toURI().toString());
            aHelper.createResponseFrom(resp);
            }
        }

    /**
     * Reads the size box, compression, crop flag and quality from the type node; Integer.parseInt
     * throws for non-numeric values. The image comes from the embedded EXIF thumbnail, from the
     * convert command, or from a full ImageIO decode, in that order of preference.
     */
    private void generateThumb(File aSrc, File aDest, IHDSNode aType, Metadata aMetadata, boolean aUseImageMagick, INKFRequestContext aHelper)
    throws Exception {
        int thumbWidth = Integer.parseInt((String) aType.getFirstValue("maxWidth"));
        int thumbHeight = Integer.parseInt((String) aType.getFirstValue("maxHeight"));
        int comp = Integer.parseInt((String) aType.getFirstValue("compression"));
        boolean crop = aType.getFirstValue("crop").equals("true");
        boolean fast = aType.getFirstValue("quality").equals("fast");

        // exif orientation of the source image
        int orientation = 0;
        // Orientation stays 0 when the tag is absent; only values 3, 6 and 8 lead to a rotation
        // below, and any other value leaves the image as it is.
        Directory exifDir = aMetadata.getDirectory(ExifDirectory.class);
        if (exifDir.containsTag(ExifDirectory.TAG_ORIENTATION)) {
            orientation = exifDir.getInt(ExifDirectory.TAG_ORIENTATION);
            }

        File destFolder = aDest.getParentFile();
        // mkdirs creates the per-folder hash directory the first time a thumbnail is written into
        // it.
        if (!destFolder.exists()) destFolder.mkdirs();

        BufferedImage image = null;
        int imageWidth = 0;
        int imageHeight = 0;
        boolean fromExif = false;

        // use the exif thumbnail for small thumbnails when we're doing a fast scale
        if (fast && thumbWidth < 128) {
            // getThumbnailFromExif returns null on any failure, which lets the code fall through
            // to the convert command or the full decode.
            image = getThumbnailFromExif(aMetadata);

            if (image != null) {
                imageWidth = image.getWidth(null);
                imageHeight = image.getHeight(null);
                fromExif = true;
                }
            }


        boolean handledByIM = false;

        // The convert path runs only when no EXIF thumbnail was taken and cropping is off, since
        // the command built here only fits the image inside the box.
        if (image == null && aUseImageMagick && !crop) {
            HDSBuilder builder = new HDSBuilder();
            String cmdKey = "cmd";

            boolean isWindows = ManagementFactory.getOperatingSystemMXBean().getName().toLowerCase().contains("window");

            String procName = isWindows ? "convert-im" : "convert";

            builder.addNode(cmdKey, procName);
            builder.addNode(cmdKey, aSrc.getAbsoluteFile());

            // 0.45455 is the reciprocal of 2.2 to five places, so the second -gamma after resize
            // and sharpen undoes this first one.
            builder.addNode(cmdKey, "-gamma");
            builder.addNode(cmdKey, "0.45455");

            builder.addNode(cmdKey, "-filter");
            builder.addNode(cmdKey, "blackman");

            builder.addNode(cmdKey, "-resize");
            // With ImageMagick, "-resize WxH" such as "200x150" fits the image inside that box and
            // keeps its aspect ratio.
            builder.addNode(cmdKey, Integer.toString(thumbWidth) + "x" + Integer.toString(thumbHeight));
            builder.addNode(cmdKey, "-strip");

            builder.addNode(cmdKey, "-sharpen");
            builder.addNode(cmdKey, "0.5x0.5");

            builder.addNode(cmdKey, "-gamma");
            builder.addNode(cmdKey, "2.2");

            builder.addNode(cmdKey, "-quality");
            builder.addNode(cmdKey, Integer.toString(comp));

            // rotate thumb so it's not sideways etc
            switch (orientation) {
                // These rotations match the Java2D branch below: 3 turns 180 degrees, 6 turns 90
                // and 8 turns 270.
                case 3:
                    {
                    // upside down
                    builder.addNode(cmdKey, "-rotate");
                    builder.addNode(cmdKey, "180");
                    break;
                    }

                case 6:
                    {
                    // rotate 90 cw (+270 ccw)
                    builder.addNode(cmdKey, "-rotate");
                    builder.addNode(cmdKey, "90");
                    break;
                    }

                case 8:
                    {
                    // rotate 90 ccw (+270 cw)
                    builder.addNode(cmdKey, "-rotate");
                    builder.addNode(cmdKey, "270");
                    break;
                    }
                }

            // The output file comes last, and its .jpg extension tells convert to write a JPEG.
            builder.addNode(cmdKey, aDest.getAbsoluteFile());

            INKFRequest req = aHelper.createRequest("active:exec");
            req.addArgumentByValue("command", builder.getRoot());
            req.setRepresentationClass(IBinaryStreamRepresentation.class);

            // The command is passed as an HDS node list of cmd entries, and the process output
            // comes back as a binary stream.
            IBinaryStreamRepresentation result = (IBinaryStreamRepresentation) aHelper.issueRequest(req);

            // drain the process output so that execution has completed before we return
            ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
            result.write(baos);
            baos.flush();

            // im handled it
            handledByIM = true;
            }

        if (!handledByIM) {
            if (image == null) {
                // Full decode of the source, reached when the EXIF thumbnail was not used and
                // either convert is off or cropping is on.
                image = ImageIO.read(aSrc);

                imageWidth = image.getWidth(null);
                imageHeight = image.getHeight(null);

                // Images whose colour space isn't sRGB are redrawn into an INT_RGB buffer so the
                // later drawing and encoding work on plain RGB pixels.
                if (!image.getColorModel().getColorSpace().isCS_sRGB()) {
                    BufferedImage imageCopy = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics2D = imageCopy.createGraphics();
                    graphics2D.drawImage(image, 0, 0, null);
                    image = imageCopy;
                    }
                }

            double thumbRatio = (double) thumbWidth / (double) thumbHeight;
            // Example: a 200x150 box gives thumbRatio 1.333, and a 4000x2000 image gives
            // imageRatio 2.0.
            double imageRatio = (double) imageWidth / (double) imageHeight;
            BufferedImage thumbImage;

            if (crop) {
                // scale to x or y, then crop
                //
                int cropWidth; // the way we crop is to reduce the scale, then mask to fit size
                int cropHeight;
                if (thumbRatio < imageRatio) {
                    // image too wide; should be height, and will be cropped -- cropWidth is adjusted
                    cropWidth = (int) (thumbHeight * imageRatio);
                    cropHeight = thumbHeight;
                    } else {
                    // image too tall; should be width, and will be cropped -- cropHeight is adjusted
                    cropHeight = (int) (thumbWidth / imageRatio);
                    cropWidth = thumbWidth;
                    }

                Image scaledImage;
                // The fast crop skips getScaledInstance and lets drawImage scale while drawing; an
                // EXIF thumbnail always takes the smooth path.
                if (fast && !fromExif) {
                    scaledImage = image; // no scaling; we draw it direct to the thumbImage masker for fastest crop
                    } else {
                    scaledImage = image.getScaledInstance(cropWidth, cropHeight, Image.SCALE_SMOOTH);
                    }

                if (fast && !fromExif) {
                    // draw at double size, then reduce bilinearly to smooth the fast scale
                    int antialiasScale = 2;

                    BufferedImage thumbImage2 = new BufferedImage(antialiasScale * thumbWidth, antialiasScale * thumbHeight, BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics2D = thumbImage2.createGraphics();
                    // On the doubled canvas, offsets and sizes are doubled too: for the 300x150
                    // example it is drawn 600x300 at x = -100 on a 400x300 canvas, then halved
                    // bilinearly.
                    graphics2D.drawImage(scaledImage, antialiasScale * (thumbWidth - cropWidth) / 2, antialiasScale * (thumbHeight - cropHeight) / 2, antialiasScale * cropWidth, antialiasScale * cropHeight, null);

                    thumbImage = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB);
                    graphics2D = thumbImage.createGraphics();
                    graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    graphics2D.drawImage(thumbImage2, 0, 0, thumbWidth, thumbHeight, null);

                    } else {
                    thumbImage = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics2D = thumbImage.createGraphics();
                    // The pre-scaled image is drawn unscaled at the centring offset, so the parts
                    // outside the box are clipped off.
                    graphics2D.drawImage(scaledImage, (thumbWidth - cropWidth) / 2, (thumbHeight - cropHeight) / 2, null);
                    }

                } else {
                // reduce ceiling-size to fit while keeping aspect ratio
                //
                if (thumbRatio < imageRatio) {
                    // Example: 4000x2000 into 200x150 gives height 200 / 2.0 = 100, so 200x100; a
                    // 1000x2000 image gives width 150 * 0.5 = 75, so 75x150. The casts truncate,
                    // and the reduced sizes also set the canvas sizes for the rotation below.
                    thumbHeight = (int) (thumbWidth / imageRatio);
                    } else {
                    thumbWidth = (int) (thumbHeight * imageRatio);
                    }

                // Unlike the crop branch, this fast path also applies to an EXIF thumbnail.
                if (fast) {
                    int antialiasScale = 2;

                    // scale to double size
                    BufferedImage thumbImage2 = new BufferedImage(antialiasScale * thumbWidth, antialiasScale * thumbHeight, BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics2D = thumbImage2.createGraphics();
                    graphics2D.drawImage(image, 0, 0, antialiasScale * thumbWidth, antialiasScale * thumbHeight, null);

                    // reduce back to normal scale
                    thumbImage = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB);
                    graphics2D = thumbImage.createGraphics();
                    graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    graphics2D.drawImage(thumbImage2, 0, 0, thumbWidth, thumbHeight, null);

                    } else {
                    Image scaledImage = image.getScaledInstance(thumbWidth, thumbHeight, Image.SCALE_SMOOTH);

                    thumbImage = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics2D = thumbImage.createGraphics();
                    graphics2D.drawImage(scaledImage, 0, 0, null);
                    }
                }

            // rotate the thumbnail according to the exif orientation
            switch (orientation) {
                // Each case rotates about the centre: it moves the origin to the new canvas
                // centre, rotates, then moves back by half the old size, so the thumbnail's centre
                // lands on the canvas centre.
                case 3:
                    {
                    // rotate 180
                    BufferedImage rotImage = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics2D = rotImage.createGraphics();
                    graphics2D.translate(thumbWidth / 2, thumbHeight / 2);
                    // A turn of -PI is the same half-turn as PI.
                    graphics2D.rotate(-Math.PI);
                    graphics2D.translate(-thumbWidth / 2, -thumbHeight / 2);
                    graphics2D.drawImage(thumbImage, 0, 0, null);
                    thumbImage = rotImage;
                    break;
                    }

                case 6:
                    {
                    // rotate 90 cw; dims flipped
                    BufferedImage rotImage = new BufferedImage(thumbHeight, thumbWidth, BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics2D = rotImage.createGraphics();
                    graphics2D.translate(thumbHeight / 2, thumbWidth / 2);
                    graphics2D.rotate(Math.PI / 2);
                    graphics2D.translate(-thumbWidth / 2, -thumbHeight / 2);
                    graphics2D.drawImage(thumbImage, 0, 0, null);
                    thumbImage = rotImage;
                    break;
                    }

                case 8:
                    {
                    // rotate 90 ccw (or 270cw); bounds still flipped
                    BufferedImage rotImage = new BufferedImage(thumbHeight, thumbWidth, BufferedImage.TYPE_INT_RGB);
                    Graphics2D graphics2D = rotImage.createGraphics();
                    graphics2D.translate(thumbHeight / 2, thumbWidth / 2);
                    graphics2D.rotate(-Math.PI / 2);
                    graphics2D.translate(-thumbWidth / 2, -thumbHeight / 2);
                    graphics2D.drawImage(thumbImage, 0, 0, null);
                    thumbImage = rotImage;
                    break;
                    }
                }

            FileOutputStream fos = new FileOutputStream(aDest);
            try {
                JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder(fos);
                JPEGEncodeParam encodeParam = encoder.getDefaultJPEGEncodeParam(thumbImage);

                // Clamped only for the Java encoder, so 120 becomes 100 and -5 becomes 0; the
                // convert path received the value as configured.
                comp = Math.max(0, Math.min(comp, 100));

                // A compression of 85 becomes quality 0.85; the false argument leaves baseline
                // JPEG encoding unforced.
                encodeParam.setQuality((float) comp / 100.0f, false);
                encoder.setJPEGEncodeParam(encodeParam);
                encoder.encode(thumbImage);

                fos.flush();
                } catch (Exception e) {
                // no partial thumbnail stays behind to be served as the cached one
                fos.close();
                aDest.delete();
                throw e;
                }
            // The stream is closed here only after a successful encode.
            fos.close();
            }
        }

    /**
     * Any failure, such as a missing EXIF directory, a missing thumbnail tag or undecodable bytes,
     * yields null, and ImageIO.read also returns null for data it can't read. A null tells
     * generateThumb to use another source.
     */
    private static BufferedImage getThumbnailFromExif(Metadata aMetadata) {
        // extract the thumbnail from the exif portion of the jpeg.

        try {
            Directory exifDirectory = aMetadata.getDirectory(ExifDirectory.class);
            byte[] bytes = exifDirectory.getByteArray(ExifDirectory.TAG_THUMBNAIL_DATA);
            return ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (Exception e) {
            return null;
            }
        }

    private void updateImageMeta(File aFile, String aFolder, String aFilename, Metadata aMeta, INKFRequestContext aHelper)
    throws Exception {
        // Single quotes are doubled so names containing an apostrophe stay inside the SQL string
        // literals, and the folder gets the trailing slash used in FOLDERS.PATH.
        String query = String.format("SELECT ID,MODIFYTIME FROM IMAGES WHERE FOLDER=  ( SELECT ID FROM FOLDERS WHERE PATH='%s/' ) AND FILENAME='%s'", aFolder.replace("'", "''"), aFilename.replace("'", "''"));
        IHDSNode resultset = Utils.wrappedQuery(query, aHelper);
        // When modifyTime is null, the condition below is false and nothing is updated.
        java.sql.Timestamp modifyTime = (java.sql.Timestamp) resultset.getFirstValue("/resultset/row/MODIFYTIME");

        // only refresh the stored dimensions when the file is newer than the record
        if (modifyTime != null && modifyTime.getTime() < aFile.lastModified()) {
            Long imageId = (Long) resultset.getFirstValue("/resultset/row/ID");
            // The record is stamped with the current time rather than the file's time, so later
            // calls compare the file's modification time against the time of this update.
            String nowDate = Utils.formatSQLDate(System.currentTimeMillis());

            IHDSNode exif = Utils.getExif(aFile, aHelper);
            IHDSNodeList tags = exif.getNodes("tag");

            // Width and height come from the tag list built by Utils.getExif, matched by tag name
            // and unboxed from Integer.
            int width = (Integer) tags.filter(HDSPredicateFactory.namedChildEquals("name", "Image Width")).getFirstValue("value");
            int height = (Integer) tags.filter(HDSPredicateFactory.namedChildEquals("name", "Image Height")).getFirstValue("value");

            // Only numbers go through %d; the date is quoted as a string literal.
            query = String.format("UPDATE IMAGES SET WIDTH=%d, HEIGHT=%d, MODIFYTIME='%s' WHERE ID=%d;", width, height, nowDate, imageId);
            Utils.update(query, aHelper);
            }
        }
    }
