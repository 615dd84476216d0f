package be.velsavia.tehanu.store

import be.velsavia.tehanu.support.ObjectMapperFactory
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * Named slots of values. With a [file], every write goes through to it as JSON, and the slots
 * are read back from it when the memory is created.
 */
class Memory(private val file: File? = null) {
    private val mapper = ObjectMapperFactory.snakeCaseMapper
    private val stored: ObjectNode =
        if (file != null && file.exists()) mapper.readTree(file) as ObjectNode else mapper.createObjectNode()
    private val values = mutableMapOf<String, Any?>()

    @OptIn(ExperimentalStdlibApi::class)
    inline fun <reified T> slot(name: String, default: T): Slot<T> =
        slot(name, default, typeOf<T>().javaType)

    fun <T> slot(name: String, default: T, type: java.lang.reflect.Type): Slot<T> =
        Slot(name, default, mapper.typeFactory.constructType(type))

    @Synchronized
    private fun <T> read(name: String, default: T, type: JavaType): T {
        @Suppress("UNCHECKED_CAST")
        return values.getOrPut(name) {
            stored.get(name)?.let { mapper.convertValue<T>(it, type) } ?: default
        } as T
    }

    @Synchronized
    private fun write(name: String, value: Any?) {
        values[name] = value
        if (file != null) {
            stored.set<ObjectNode>(name, mapper.valueToTree(value))
            mapper.writeValue(file, stored)
        }
    }

    /**
     * One named value, used as a property delegate: reading gives the stored value or the
     * default, assigning stores it.
     */
    inner class Slot<T>(
        private val name: String,
        private val default: T,
        private val type: JavaType
    ) : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = read(name, default, type)

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = write(name, value)
    }
}
