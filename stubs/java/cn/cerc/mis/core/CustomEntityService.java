// Stand-in for the outside framework cn.cerc.*: a service whose head/body in and out are typed entities; execute() checks then runs process().
package cn.cerc.mis.core;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.GenericTypeResolver;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public abstract class CustomEntityService<HeadIn, BodyIn, HeadOut, BodyOut> implements IService {

    protected abstract DataSet process(IHandle handle, HeadIn headIn, List<BodyIn> bodyIn) throws Exception;

    protected void validateHeadIn(HeadIn head) throws DataValidateException {
    }

    protected void validateBodyIn(List<BodyIn> body) throws DataValidateException {
    }

    // a checked failure comes back as a failed data set with its message
    @SuppressWarnings("unchecked")
    public DataSet execute(IHandle handle, DataSet dataIn) {
        try {
            Class<?>[] types = GenericTypeResolver.resolveTypeArguments(getClass(), CustomEntityService.class);
            HeadIn head = (HeadIn) dataIn.head().asEntity(types[0]);
            List<BodyIn> body = new ArrayList<>();
            for (var row : dataIn.records())
                body.add((BodyIn) row.asEntity(types[1]));
            validateHeadIn(head);
            validateBodyIn(body);
            return process(handle, head, body);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            return new DataSet().setMessage(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        }
    }
}
