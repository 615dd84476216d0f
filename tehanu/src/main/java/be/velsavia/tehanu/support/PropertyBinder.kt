package be.velsavia.tehanu.support

import kotlin.jvm.java
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.full.isSubclassOf

class PropertyBinder(
  private val property: KProperty<*>
) {

  /**
   * @param values the list of parameter values
   */
  fun <T> read(values: List<Any>): T {
    // The property's declared type decides the reading: collections take every value, anything
    // else a single value.
    val propertyType: KClass<*> = property.returnType.classifier as KClass<*>
    return if (propertyType.isSubclassOf(Collection::class)) {
      val resolvedType = property.returnType.arguments.first().type?.classifier as KClass<*>
      values.map { deserialize<Any>(it, resolvedType) } as T
    } else {
      // Only the last value is used, so a repeated parameter keeps its final occurrence.
      deserialize(values.last(), propertyType)
    }
  }

  private fun <T> deserialize(value: Any, type: KClass<*>): T {
    return if (value is String) {
      // Writing the raw string as a JSON string literal, quotes and backslashes escaped, lets the
      // mapper convert it to the target type.
      ObjectMapperFactory.snakeCaseMapper.let { it.readValue(it.writeValueAsString(value), type.java) } as T
    } else {
      value as T
    }
  }

}
