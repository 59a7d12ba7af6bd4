/*
 * Two empty classes that an injector can build without arguments.
 */
package com.velrotor.reader.base.modules.factory

import javax.inject.Inject

class TabBarItemFactory @Inject constructor()

class VLModuleFactory @Inject constructor()
