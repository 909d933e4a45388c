/*
 * Runs a sequence of processors as one processor: process feeds the incoming channel to the first
 * processor, and each processor's output channel becomes the next one's input. A concurrent map
 * also holds shared key-value data for store and read.
 */
package de.galrovan.utils.coroutines.channel.pipeline

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

abstract class AbsPipeline<I, O>(
    override var params: IProcessingParams,
    override val inOutRelation: ProcessorValueRelation,
    override var outputChannel: Channel<IPipeValue<O>>,
    private val processors: List<IProcessor<*, *>>
) :
    IPipeline<I, O>, IProcessor<I, O> {
    private val storage = ConcurrentHashMap<String, Any>()

    override fun store(key: String, value: Any) {
        storage[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> read(key: String): T {
        // A missing key returns null even when T is non-null, and a wrong type only fails where
        // the caller uses the value, because the cast is unchecked.
        return storage[key] as T
    }

    /**
     * Chains the input through all processors in order.
     */
    @Suppress("UNCHECKED_CAST")
    override fun ReceiveChannel<IPipeValue<I>>.process(): ReceiveChannel<IPipeValue<O>> {
        // ch holds the latest stage's output. With an empty processor list, the input channel
        // itself is returned, cast to the output type.
        var ch: ReceiveChannel<*> = this
        processors.forEach { processor ->
            ch = with(processor as IProcessor<Any, Any>) { (ch as ReceiveChannel<IPipeValue<Any>>).process() }
        }
        return ch as ReceiveChannel<IPipeValue<O>>
    }


}
