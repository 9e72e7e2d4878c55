/*
 * StreamWritable subtype exposing two distinct shared EmptyWritable instances as sinks.
 */
package unnamed;

public interface ContentSink extends StreamWritable {

	ContentSink defaultSink = new EmptyWritable();
	ContentSink nullSink = new EmptyWritable();

}
