package de.galrovan.utils.coroutines.channel.pipeline

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

interface IConsumer<I : Any> : IPipelineElement<I, Any> {
    fun ReceiveChannel<IPipeValue<I>>.consume(): Job

    suspend fun IConsumerScope<I>.onConsumingFinished() {
    }


    /**
     * actual consuming process
     */
    val block: suspend IConsumerScope<I>.(it: I) -> Unit

    /**
     * Consumes the input and returns a fresh channel, since a consumer produces no output.
     */
    override fun ReceiveChannel<IPipeValue<I>>.pipe(): ReceiveChannel<IPipeValue<Any>> {
        // The returned Job is dropped; the channel below is never sent to or closed here, so
        // receivers wait.
        consume()
        return Channel()
    }

}
