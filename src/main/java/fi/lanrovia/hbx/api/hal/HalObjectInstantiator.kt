/*
 * Turns a HAL representation into a typed resource object. It finds the representation's profile
 * link, asks one shared ClassTypeSelector for the matching class, and calls that class's
 * constructor reflectively.
 */
package fi.lanrovia.hbx.api.hal

import com.theoryinpractise.halbuilder.api.Link
import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import fi.lanrovia.hbx.api.hal.datastructures.HalResource
import fi.lanrovia.hbx.api.hal.datastructures.Media

import java.lang.reflect.InvocationTargetException

class HalObjectInstantiator {
    companion object {
        private val classTypeSelector: ClassTypeSelector =ClassTypeSelector()
        
        /**
         * Prefers the representation's resource link and falls back to the link with rel profile.
         * With neither, or with a profile that has no registered class, it throws
         * IllegalStateException.
         */
        fun getObjectFromReadableRepresentation(representation: ReadableRepresentation): HalResource {
            val resourceLink: Link = representation.getResourceLink() ?: representation.getLinkByRel("profile") 
                    ?: throw IllegalStateException("Profile link was null:" + representation)
            
            val classType = classTypeSelector.getClassType(resourceLink)
            if (classType != null)
                return getObjectFromReadableRepresentation(representation, classType)
            else
                throw IllegalStateException(StringBuilder("Class not found for profile: ").append(resourceLink.profile).toString())
        }
        
        /**
         * The type needs a public constructor taking a ReadableRepresentation. Reflection failures
         * are rethrown as IllegalStateException with the original exception as cause.
         */
        fun getObjectFromReadableRepresentation(representation: ReadableRepresentation, type: Class<*>): HalResource {
            try {
                val constructor = type.getConstructor(ReadableRepresentation::class.java)
                // A class that is not a HalResource fails this cast with a ClassCastException,
                // which is not caught below.
                val halResource = constructor.newInstance(representation) as HalResource
                // Media results get init called after construction and before they are returned.
                if(halResource is Media)
                    (halResource as Media).init()
                return halResource
            }
            catch(e: NoSuchMethodException) {
                throw IllegalStateException(e.message, e)
            }
            catch(e: InvocationTargetException) {
                throw IllegalStateException(e.message, e)
            }
            catch(e: InstantiationException) {
                throw IllegalStateException(e.message, e)
            }
            catch(e: IllegalAccessException) {
                throw IllegalStateException(e.message, e)
            }
        }
    }
}
