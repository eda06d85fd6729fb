package com.selleza.rest.repositories;

import com.selleza.security.Permissions;
import com.google.inject.Inject;

import dev.morphia.Datastore;

import io.crnk.core.queryspec.QuerySpec;
import io.crnk.core.repository.ResourceRepositoryBase;
import io.crnk.core.resource.list.ResourceList;

import java.io.Serializable;

import net.jodah.typetools.TypeResolver;

import org.apache.shiro.SecurityUtils;

/**
 * Serves the stored entities of type T to subjects that hold the get permissions of T's {@link Permissions}.
 */
public abstract class MorphiaResourceRepository<T, ID extends Serializable> extends ResourceRepositoryBase<T, ID> {
    @Inject
    private Datastore datastore;

    @SuppressWarnings("unchecked")
    protected MorphiaResourceRepository() {
        // Crnk's base takes the resource class in its constructor only, before this class can resolve it.
        super(null);
        var resourceClass = TypeResolver.resolveRawArguments(MorphiaResourceRepository.class, getClass())[0];
        try {
            var field = ResourceRepositoryBase.class.getDeclaredField("resourceClass");
            field.setAccessible(true);
            field.set(this, resourceClass);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public ResourceList<T> findAll(QuerySpec querySpec) {
        SecurityUtils.getSubject().checkPermissions(getResourceClass().getAnnotation(Permissions.class).get().value());
        return querySpec.apply(datastore.find(getResourceClass()).iterator().toList());
    }
}
