package android.radioparadise.com.core.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaType

/**
 * JSON adapter for a Kotlin data class, keyed by its constructor parameter names; absent keys take
 * the parameter defaults. Moshi's own reflective factory skips classes in `android.*` packages,
 * so the models here name a subclass of this as their `<Name>JsonAdapter`.
 */
open class DataClassJsonAdapter<T : Any>(moshi: Moshi, kClass: KClass<T>) : JsonAdapter<T>() {
    private val constructor = kClass.primaryConstructor!!.also { it.isAccessible = true }
    private val params = constructor.parameters
    private val properties = params.map { p -> kClass.memberProperties.first { it.name == p.name } }
    private val adapters = params.map { moshi.adapter<Any?>(it.type.javaType, emptySet(), it.name) }
    private val options = JsonReader.Options.of(*params.map { it.name!! }.toTypedArray())

    override fun fromJson(reader: JsonReader): T {
        val args = HashMap<KParameter, Any?>()
        reader.beginObject()
        while (reader.hasNext()) {
            val index = reader.selectName(options)
            if (index == -1) {
                reader.skipName()
                reader.skipValue()
                continue
            }
            val param = params[index]
            val value = adapters[index].fromJson(reader)
            if (value == null && !param.type.isMarkedNullable) {
                throw Util.unexpectedNull(param.name, param.name, reader)
            }
            args[param] = value
        }
        reader.endObject()
        for (param in params) {
            if (param !in args && !param.isOptional) {
                if (!param.type.isMarkedNullable) throw Util.missingProperty(param.name, param.name, reader)
                args[param] = null
            }
        }
        return constructor.callBy(args)
    }

    override fun toJson(writer: JsonWriter, value: T?) {
        if (value == null) throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        params.forEachIndexed { i, param ->
            writer.name(param.name!!)
            adapters[i].toJson(writer, properties[i].get(value))
        }
        writer.endObject()
    }
}
