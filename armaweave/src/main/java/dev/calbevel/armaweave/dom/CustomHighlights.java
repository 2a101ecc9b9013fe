package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Node;

import java.util.List;

/** The registered custom highlights, sampled for drawing. */
public interface CustomHighlights {

    /** The highlight layers. */
    List<Layer> layers();

    /** Changes when the registered highlights change. */
    long version();

    /** One boundary-to-boundary span of a registered range. */
    record Span(Node startNode, int startOffset, Node endNode, int endOffset) {
    }

    /** One highlight's spans. */
    record Layer(String name, List<Span> spans) {
    }
}
