// Stands in for the host platform (com.inet.editor); written from the project's calls, see README.
package com.inet.editor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Converts HTML to plain text.
 */
public class HtmlConverter {
    private static final String BLOCKS = ",p,div,li,ul,ol,h1,h2,h3,h4,h5,h6,tr,table,pre,blockquote,hr,";

    /**
     * Removes the tags and decodes the entities; line breaks and block elements become line ends.
     * @param html the HTML, may be null
     * @return the text, null for null
     */
    public static String html2text( String html ) {
        if( html == null ) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        NodeTraversor.traverse( new NodeVisitor() {
            @Override
            public void head( Node node, int depth ) {
                if( node instanceof TextNode ) {
                    boolean pre = node.parent() instanceof Element && "pre".equals( ((Element)node.parent()).normalName() );
                    text.append( pre ? ((TextNode)node).getWholeText() : ((TextNode)node).text() );
                } else if( node instanceof Element && "br".equals( ((Element)node).normalName() ) ) {
                    text.append( '\n' );
                } else if( node instanceof Element && "li".equals( ((Element)node).normalName() ) ) {
                    newLine();
                    text.append( "- " );
                }
            }

            @Override
            public void tail( Node node, int depth ) {
                if( node instanceof Element && BLOCKS.contains( ',' + ((Element)node).normalName() + ',' ) ) {
                    newLine();
                }
            }

            private void newLine() {
                if( text.length() > 0 && text.charAt( text.length() - 1 ) != '\n' ) {
                    text.append( '\n' );
                }
            }
        }, Jsoup.parseBodyFragment( html ).body() );
        return text.toString().replaceAll( "[ \\t]+\\n", "\n" ).replaceAll( "\\n{3,}", "\n\n" ).strip();
    }
}
