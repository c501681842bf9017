/*
 * Reads an OFD file with ofdrw and collects its image objects page by page as ImageBlock entries.
 * Each entry holds the raw resource bytes and the boundary box. The outer list has one entry per
 * page in page order, even for pages without images, so the exporter can index it with the same
 * page number as the PDF pages. Images that cannot be read are reported on standard error and
 * skipped.
 */
package com.elnovia.ofd;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.ofdrw.core.basicStructure.pageObj.Page;
import org.ofdrw.core.basicStructure.pageObj.layer.PageBlockType;
import org.ofdrw.core.basicStructure.pageObj.layer.block.ImageObject;
import org.ofdrw.core.basicType.ST_Box;
import org.ofdrw.reader.OFDReader;
import org.ofdrw.reader.ResourceManage;

public class OfdImageExtractor {

    public static List<List<ReconstructedBlock.ImageBlock>> extractImages(Path ofdPath) throws IOException {
        List<List<ReconstructedBlock.ImageBlock>> allPagesImages = new ArrayList<>();
        
        try (OFDReader reader = new OFDReader(ofdPath)) {
            ResourceManage rm = reader.getResMgt();
            int pageCount = reader.getNumberOfPages();
            
            for (int i = 0; i < pageCount; i++) {
                List<ReconstructedBlock.ImageBlock> pageImages = new ArrayList<>();
                // ofdrw numbers pages from 1, while the loop index starts at 0.
                Page page = reader.getPage(i + 1);
                
                if (page.getContent() != null) {
                    page.getContent().getLayers().forEach(layer -> {
                        List<PageBlockType> blocks = layer.getPageBlocks();
                        if (blocks != null) {
                            for (PageBlockType block : blocks) {
                                processBlock(block, rm, pageImages);
                            }
                        }
                    });
                }
                
                allPagesImages.add(pageImages);
            }
        }
        
        return allPagesImages;
    }

    /**
     * Only blocks that are ImageObject instances are taken; any other block type is ignored.
     */
    private static void processBlock(PageBlockType block, ResourceManage rm, List<ReconstructedBlock.ImageBlock> pageImages) {
        if (block instanceof ImageObject img) {
            try {
                ST_Box boundary = img.getBoundary();
                String resId = img.getResourceID().toString();
                // The bytes are looked up in the document resources by the object's resource ID; a
                // null result skips the image.
                byte[] data = rm.getImageByteArray(resId);
                
                if (data != null) {
                    pageImages.add(new ReconstructedBlock.ImageBlock(
                        data, 
                        "png", 
                        boundary.getTopLeftX().doubleValue(), 
                        boundary.getTopLeftY().doubleValue(), 
                        boundary.getWidth().doubleValue(), 
                        boundary.getHeight().doubleValue()
                    ));
                }
            } catch (Exception e) {
                // Catching per image keeps one broken resource from aborting the page or the whole
                // export.
                System.err.println("提取OFD图片失败: " + e.getMessage());
            }
        }
    }
}
