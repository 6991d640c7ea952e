/*
 * Converts a JSON reply into a ServiceIdentity by walking Jackson's token stream by hand. It
 * reacts only to the field names possible_call_withs and current_call_with, and the helper methods
 * move the same parser forward past each value they read. A possible_call_withs value is an array
 * of four-element arrays holding type, value, callable and verified. A current_call_with value is
 * a two-element array holding type and value. All other fields are stepped over token by token.
 */
package be.mt.corelib.jsonrpc.deserializer;

import be.mt.corelib.model.ServiceIdentity;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ServiceIdentityJsonDeserializer extends JsonDeserializer<ServiceIdentity>
{
    @Override
    public ServiceIdentity deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException
    {
        ServiceIdentity si = new ServiceIdentity();

        // Reads tokens until the parser returns null at end of input, so the whole stream is
        // consumed rather than just one object.
        while( true )
        {
            JsonToken currentToken = jp.nextToken();
            if( currentToken == null )
            {
                break;
            }

            if( currentToken != null )
            {
                switch( currentToken )
                {
                    case FIELD_NAME:
                    {
                        if( jp.getCurrentName().equals( "possible_call_withs" ) )
                        {
                            // For [["phone","123",true,false]] this yields one PossibleCallWith
                            // with type phone, value 123, callable true and verified false.
                            si.possible_call_withs = extractPossibleCallWiths( jp );
                        }
                        else if( jp.getCurrentName().equals( "current_call_with" ) )
                        {
                            si.setCurrentCallWith( extractCurrentCallWiths( jp ) );
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        }

        return si;
    }

    private List<ServiceIdentity.PossibleCallWith> extractPossibleCallWiths( JsonParser jp ) throws IOException, JsonParseException
    {
        List<ServiceIdentity.PossibleCallWith> pcwList = new ArrayList<ServiceIdentity.PossibleCallWith>();

        // within an object {...}
        while( jp != null && jp.hasCurrentToken() )
        {
            JsonToken nextValue = jp.nextValue();
            switch( nextValue )
            {
                case START_ARRAY:
                    // Only the outer array has an object as parent, so the empty-array check runs
                    // once. When the list is not empty, its nextToken step consumes the first
                    // inner array's start, and short-circuiting keeps later inner arrays from
                    // losing a token.
                    if( !jp.getParsingContext().getParent().inArray() && jp.nextToken() == JsonToken.END_ARRAY )
                    {
                        return pcwList;
                    }
                    // Called with the parser on an inner array's start; it returns with the parser
                    // on that array's end, so the next nextValue reaches either another inner
                    // array or the outer end.
                    pcwList.add( extractPossibleCallWith( jp ) );
                    break;

                case END_ARRAY:
                    return pcwList;
            }
        }
        return pcwList;
    }

    private ServiceIdentity.PossibleCallWith extractPossibleCallWith( JsonParser jp ) throws IOException, JsonParseException
    {
        ServiceIdentity.PossibleCallWith pcw = new ServiceIdentity.PossibleCallWith();

        // within an array [...]
        while( jp.hasCurrentToken() )
        {
            JsonToken nextValue = jp.nextValue();

            switch( nextValue )
            {
                // Relies on fixed positions: the first string is the type, followed by value,
                // callable and verified. Each nextValue advances exactly one element.
                case VALUE_STRING:
                    pcw.type = jp.getText();

                    jp.nextValue();
                    pcw.value = jp.getText();

                    jp.nextValue();
                    pcw.callable = jp.getBooleanValue();

                    jp.nextValue();
                    pcw.verified = jp.getBooleanValue();
                    break;

                case END_ARRAY:
                    return pcw;
            }
        }
        return pcw;
    }

    private ServiceIdentity.CurrentCallWith extractCurrentCallWiths( JsonParser jp ) throws IOException, JsonParseException
    {
        ServiceIdentity.CurrentCallWith ccw = new ServiceIdentity.CurrentCallWith();

        // within an array [...]
        while( jp.hasCurrentToken() )
        {
            JsonToken nextValue = jp.nextValue();
            if( nextValue == null )
            {
                continue;
            }

            switch( nextValue )
            {
                // Takes the first two elements as type and value, then returns with the parser on
                // the value. The closing bracket is left for the main loop, which skips it.
                case START_ARRAY:
                    // Read type and value from the array
                    jp.nextValue();
                    ccw.type = jp.getText();

                    jp.nextValue();
                    ccw.value = jp.getText();
                    return ccw;

                case END_ARRAY:
                    return ccw;

                default:
                    break;
            }
        }
        return ccw;
    }

}
