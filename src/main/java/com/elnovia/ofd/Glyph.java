/*
 * One character's text with its page position and size, taken from PDFBox.
 */
package com.elnovia.ofd;

public record Glyph(String text, float x, float y, float width, float height) {
}
