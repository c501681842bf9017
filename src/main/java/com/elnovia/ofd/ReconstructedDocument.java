/*
 * An ordered block list that both the text and the Word exporters walk from front to back.
 */
package com.elnovia.ofd;

import java.util.List;

public record ReconstructedDocument(List<ReconstructedBlock> blocks) {
}
