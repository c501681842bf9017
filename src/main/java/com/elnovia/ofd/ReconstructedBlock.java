/*
 * The closed set of block kinds a rebuilt document holds: paragraph lines, table rows with a
 * column count, and image bytes with a box. The exporter sorts each page's blocks by y.
 */
package com.elnovia.ofd;

import java.util.List;

public sealed interface ReconstructedBlock permits ReconstructedBlock.ParagraphBlock, ReconstructedBlock.TableBlock, ReconstructedBlock.ImageBlock {
    double y();

    record ParagraphBlock(List<String> lines, double y) implements ReconstructedBlock {
    }

    record TableBlock(List<List<String>> rows, int cols, double y) implements ReconstructedBlock {
    }

    record ImageBlock(byte[] data, String extension, double x, double y, double width, double height) implements ReconstructedBlock {
    }
}
