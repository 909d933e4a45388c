package de.galrovan.utils.coroutines.channel.pipeline

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/** One value travelling through a pipeline. */
interface IPipeValue<T> {
    val value: T
}

/** The settings a processor works with; their content is the caller's. */
interface IProcessingParams

/** How many output values a processor gives for its input values. */
enum class ProcessorValueRelation { ONE_TO_ONE, ONE_TO_MANY, MANY_TO_ONE }

interface IPipelineElement<I, O> {
    fun ReceiveChannel<IPipeValue<I>>.pipe(): ReceiveChannel<IPipeValue<O>>
}

interface IProcessor<I, O> : IPipelineElement<I, O> {
    val params: IProcessingParams
    val inOutRelation: ProcessorValueRelation
    val outputChannel: Channel<IPipeValue<O>>

    fun ReceiveChannel<IPipeValue<I>>.process(): ReceiveChannel<IPipeValue<O>>

    override fun ReceiveChannel<IPipeValue<I>>.pipe() = process()
}

/** Values that the elements of one pipeline share. */
interface IPipeline<I, O> {
    fun store(key: String, value: Any)

    fun <T> read(key: String): T
}

interface IConsumerScope<I>
