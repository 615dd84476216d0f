package be.velsavia.tehanu.annotations

/**
 * Runtime retention keeps the listener name readable through reflection on the annotated class.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
/**
 * MessageListener annotation.
 *
 * This annotation is applied to the classes that hold the functions responsible
 * for handling the different incoming [MessageType] messages.
 */
annotation class MessageListener(
  val name: String
)
