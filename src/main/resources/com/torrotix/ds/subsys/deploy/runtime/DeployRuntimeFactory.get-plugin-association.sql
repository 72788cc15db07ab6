select rp.app_request_id
from {h-schema}rp_app_req_plugin rp
where rp.app_request_id = :requestId
    and rp.plugin_name = :pluginName
