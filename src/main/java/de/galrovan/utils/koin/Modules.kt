/*
 * Lets Koin modules be passed to a KoinApplication as varargs by forwarding them as a list.
 */
package de.galrovan.utils.koin

import org.koin.core.KoinApplication
import org.koin.core.module.Module

fun KoinApplication.modules(vararg modules: Module): KoinApplication = modules(modules.toList())
